package com.obnorio.application.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    private static final String INVOICE = "{'id':'%s','del':'%s','pharmacy':{'name':'%s'},'date':'2026-12-01','with_intake':1,"
            + "'products':[{'id':'%s','del':'0','cip':'3400930000001','designation':'%s','quantity':'1',"
            + "'intakes':[{'id':'i-%s','date':'2026/12/20','moment_id':1,'taken':'0'}]}]}";

    private static Account account() {
        Account account = new Account();
        account.firstName = "Ada";
        account.createDefaultMoments(RuntimeEnvironment.getApplication());
        return account;
    }

    private static JSONArray invoices(String... json) throws Exception {
        JSONArray array = new JSONArray();
        for (String invoice : json) {
            array.put(new org.json.JSONObject(invoice));
        }
        return array;
    }

    @Test
    public void saveAllFromJsonStoresUpdatesAndDeletesInvoicesWithTheirProducts() throws Exception {
        Account account = account();
        Invoice.saveAllFromJson(RuntimeEnvironment.getApplication(), account, invoices(
                String.format(INVOICE, "A1", "0", "Pharmacie du Centre", "11", "Doliprane", "11"),
                String.format(INVOICE, "A2", "0", "Pharmacie de la Gare", "12", "Spasfon", "12")));

        List<Invoice> stored = Invoice.findByAccount(account);
        assertEquals(2, stored.size());
        Invoice first = Invoice.findByInvoiceId("A1");
        assertEquals("Pharmacie du Centre", first.pharmacyName);
        assertEquals("Doliprane", first.getProducts().get(0).designation);
        Intake intake = first.getProducts().get(0).getIntakes().get(0);
        assertEquals(account.getId(), intake.account.getId());
        assertEquals(account.moment1.getId(), intake.moment.getId());

        Invoice.saveAllFromJson(RuntimeEnvironment.getApplication(), account, invoices(
                String.format(INVOICE, "A1", "0", "Pharmacie Centrale", "11", "Doliprane 500", "11")));
        assertEquals(2, Invoice.findByAccount(account).size());
        assertEquals("Pharmacie Centrale", Invoice.findByInvoiceId("A1").pharmacyName);
        assertEquals(1, Invoice.findByInvoiceId("A1").getProducts().size());
        assertEquals("Doliprane 500", Invoice.findByInvoiceId("A1").getProducts().get(0).designation);

        Invoice.saveAllFromJson(RuntimeEnvironment.getApplication(), account, invoices(
                String.format(INVOICE, "A2", "1", "Pharmacie de la Gare", "12", "Spasfon", "12")));
        assertNull(Invoice.findByInvoiceId("A2"));
        assertEquals(1, Invoice.findByAccount(account).size());
        assertNull(new Select().from(Product.class).where("ProductId = ?", 12).executeSingle());
    }

    @Test
    public void anInvoiceWithoutAccountGoesToTheAccountOfItsAssociation() throws Exception {
        Account account = account();
        Association association = new Association();
        association.associationId = "77";
        association.account = account;
        association.save();

        Invoice.saveAllFromJson(RuntimeEnvironment.getApplication(), null, invoices(
                String.format(INVOICE, "B1", "0", "Pharmacie du Centre", "21", "Doliprane", "21")
                        .replace("'del'", "'association_id':'77','del'")));

        assertEquals(account.getId(), Invoice.findByInvoiceId("B1").account.getId());
    }
}
