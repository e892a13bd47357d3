/*
 * Checks that an invoice arriving without an account is stored under the account of the
 * association it names. The INVOICE template is single-quoted JSON, which org.json accepts, and it
 * is filled with String.format. An association_id is then added to it by inserting text in front
 * of the del key.
 */
package com.obnorio.application.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    /**
     * The six %s slots hold, in order: invoice id, del flag, pharmacy name, product id,
     * designation, and the suffix of the intake id.
     */
    private static final String INVOICE = "{'id':'%s','del':'%s','pharmacy':{'name':'%s'},'date':'2026-12-01','with_intake':1,"
            + "'products':[{'id':'%s','del':'0','cip':'3400930000001','designation':'%s','quantity':'1',"
            + "'intakes':[{'id':'i-%s','date':'2026/12/20','moment_id':1,'taken':'0'}]}]}";

    private static Account account() {
        Account account = new Account();
        account.firstName = "Ada";
        // Moments are created on the account because the template's intake refers to moment_id 1.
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
    public void anInvoiceWithoutAccountGoesToTheAccountOfItsAssociation() throws Exception {
        Account account = account();
        Association association = new Association();
        association.associationId = "77";
        association.account = account;
        association.save();

        // The account argument is null, so the only link to an account is association 77, inserted
        // by rewriting 'del' into 'association_id':'77','del'.
        Invoice.saveAllFromJson(RuntimeEnvironment.getApplication(), null, invoices(
                String.format(INVOICE, "B1", "0", "Pharmacie du Centre", "21", "Doliprane", "21")
                        .replace("'del'", "'association_id':'77','del'")));

        assertEquals(account.getId(), Invoice.findByInvoiceId("B1").account.getId());
    }
}
