/*
 * Robolectric tests of how synced invoice data is stored in the ActiveAndroid tables. After
 * PharmacySide.handOver, each test edits the fake Backend's JSON lists, runs AppHost.sync() where
 * needed, and reads Invoice, Product, Intake, SspMedicine and AlertText back through their query
 * methods. The tests cover updating and deleting an invoice, and how long a renewal alert stays
 * listed. They also cover how alerts map onto products across two invoices and how an advice list
 * sets each product's link flag.
 */
package com.obnorio.application.activity.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.obnorio.application.AppHost;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.AlertText;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Product;
import com.obnorio.application.model.SspAlert;
import com.obnorio.application.model.SspMedicine;
import com.obnorio.backend.Backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvoiceStorageTest {

    /**
     * A day in the unit of System.currentTimeMillis(), since it is added to that value below.
     */
    private static final long DAY = PharmacySide.DAY;

    private static Product product(String productId) {
        // Returns the single product row with that ProductId, or null once it has been deleted.
        return new Select().from(Product.class).where("ProductId = ?", productId).executeSingle();
    }

    @Test
    public void whatTheServerHandsOverIsStoredUpdatedAndDeletedForTheScreens() throws Exception {
        Backend backend = AppHost.backend();
        Account account = PharmacySide.handOver(backend);

        Invoice invoice = Invoice.findByInvoiceId("8101");
        assertEquals(account.getId(), invoice.account.getId());
        assertEquals(invoice.getId(), Invoice.findByInvoice(invoice).get(0).getId());
        // withIntake is set because product 0 has scheduled intakes.
        assertTrue(invoice.withIntake);
        assertEquals(1, account.getRenewals().size());
        List<Product> products = Product.findOrderedByInvoice(invoice);
        assertEquals("Levothyroxine 75 µg", products.get(0).designation);
        // Product 0 carries alert 9101, while product 1 has 0, meaning no alert, and is the only
        // product getProductsWithoutAlert returns.
        assertEquals(9101, products.get(0).alerteSSPId);
        assertEquals("ORDONNANCE", products.get(0).getAlertText().detailMessage);
        Intake intake = products.get(0).getIntakes().get(0);
        assertEquals(PharmacySide.intakeDay(), intake.date);
        // The intake's moment is the account's moment6 row.
        assertEquals(account.moment6.getId(), intake.moment.getId());
        assertEquals(0, products.get(1).alerteSSPId);
        assertFalse(products.get(0).hasAdviceLink);
        assertTrue(products.get(1).hasAdviceLink);
        List<Product> withoutAlert = invoice.getProductsWithoutAlert();
        assertEquals(1, withoutAlert.size());
        assertEquals("Paracetamol 1000 mg", withoutAlert.get(0).designation);

        // A changed invoice replaces the stored one; a deleted one goes with its products.
        JSONObject sent = backend.data.list("invoices").getJSONObject(0).put("updated", System.currentTimeMillis() / 1000 + 60);
        sent.getJSONObject("pharmacy").put("name", "Pharmacie Centrale");
        sent.getJSONArray("products").getJSONObject(0).put("designation", "Levothyroxine 100 µg");
        AppHost.sync();
        assertEquals("Pharmacie Centrale", Invoice.findByInvoiceId("8101").pharmacyName);
        assertEquals("Levothyroxine 100 µg", product("810101").designation);
        // With del "1" and the alert removed, the sync drops the invoice and product 810101 from
        // the local tables.
        sent.put("del", "1");
        backend.data.list("ssp_alerts").remove(0);
        AppHost.sync();
        assertNull(Invoice.findByInvoiceId("8101"));
        assertNull(product("810101"));
    }

    @Test
    public void aRenewalIsListedTillTwoDaysPastItsDateAndANewSyncClearsTheAccountsAlerts() throws Exception {
        Backend backend = AppHost.backend();
        Account account = PharmacySide.handOver(backend);
        JSONObject alert = backend.data.list("ssp_alerts").getJSONObject(0);
        // Two days ago plus an hour is still inside the two-day window, so the alert stays listed.
        alert.put("dateProchainRenouvellement", System.currentTimeMillis() - 2 * DAY + 3600000);
        AppHost.sync();
        assertEquals(1, Invoice.findRenewalAlertsByAccount(account).size());

        // Three days ago falls outside the window: the sync drops the alert and also empties the
        // renewals, SspMedicine and AlertText tables.
        alert.put("dateProchainRenouvellement", System.currentTimeMillis() - 3 * DAY);
        AppHost.sync();
        assertTrue(Invoice.findRenewalAlertsByAccount(account).isEmpty());
        assertTrue(account.getRenewals().isEmpty());
        assertTrue(new Select().from(SspMedicine.class).execute().isEmpty());
        assertTrue(new Select().from(AlertText.class).execute().isEmpty());
        // Its invoice, opened from a notification, shows its medicines without the gone alert.
        Robolectric.buildActivity(InvoiceDetailsActivity.class,
                new Intent().putExtra("invoice_id", "8101").putExtra("launch_via_notification", true)).setup();
    }

    /** Another alert like her alert, on that invoice, on its Paracetamol alone. */
    private static JSONObject paracetamolAlert(JSONObject like, int id, String invoiceId, String message) throws Exception {
        // The toString round trip copies the alert so the original stays unchanged; the copy names
        // a single medicine by CIP code and has one text.
        return new JSONObject(like.toString()).put("alerteSSPId", id).put("invoiceId", invoiceId)
                .put("medicaments", new JSONObject().put("medicament", new JSONArray().put(
                        new JSONObject().put("cip", new JSONObject().put("codeCIP", "3400930000012")))))
                .put("textes", new JSONObject().put("texte", new JSONArray().put(
                        new JSONObject().put("message", message).put("detailMessage", "ORDONNANCE"))));
    }

    @Test
    public void anInvoicesAlertsGiveEachOfItsMedicinesOnceWithItsOwnText() throws Exception {
        Backend backend = AppHost.backend();
        Account account = PharmacySide.handOver(backend);
        // Her alert names both medicines of invoice 8101, a second one there its Paracetamol, and a
        // third one the Paracetamol of invoice 8102, dispensed again with the same two medicines.
        JSONObject second = new JSONObject(backend.data.list("invoices").getJSONObject(0).toString())
                .put("id", "8102").put("updated", System.currentTimeMillis() / 1000 + 60);
        for (int i = 0; i < 2; i++) {
            // Products become 810201 and 810202 and lose their intakes, so only invoice 8101 keeps
            // intakes.
            second.getJSONArray("products").getJSONObject(i).put("id", "81020" + (i + 1)).remove("intakes");
        }
        backend.data.list("invoices").put(second);
        JSONArray alerts = backend.data.list("ssp_alerts");
        JSONObject alert = alerts.getJSONObject(0);
        alerts.put(paracetamolAlert(alert, 9102, "8101", "Renew your Paracetamol"));
        alerts.put(paracetamolAlert(alert, 9103, "8102", "Renew your Paracetamol again"));
        // The first alert also gets the Paracetamol CIP, so it names both medicines of 8101.
        alert.getJSONObject("medicaments").getJSONArray("medicament")
                .put(new JSONObject().put("cip", new JSONObject().put("codeCIP", "3400930000012")));
        AppHost.sync();
        Invoice invoice = Invoice.findByInvoiceId("8101");

        // The three alerts give two entries for the account.
        assertEquals(2, Invoice.findRenewalAlertsByAccount(account).size());
        // Invoice 8101 lists each of its two medicines once, although two alerts name its
        // Paracetamol.
        assertEquals(2, invoice.getRenewalProducts().size());
        assertEquals(1, Invoice.findByInvoiceId("8102").getRenewalProducts().size());
        assertEquals(1, product("810102").findByInvoiceAndCip(invoice, "3400930000012").size());
        // The Paracetamol of 8101 takes the text of its own second alert, while Levothyroxine
        // keeps the first alert's text.
        assertEquals("Renew your Paracetamol", product("810102").getAlertText().message);
        assertEquals(alert.getJSONObject("textes").getJSONArray("texte").getJSONObject(0).getString("message"),
                product("810101").getAlertText().message);
    }

    @Test
    public void onlyTheProductsOfTheLatestAdviceListKeepTheirLink() throws Exception {
        PharmacySide.handOver(AppHost.backend());

        // An advice list holding only 810101 keeps that product's link and clears the link 810102
        // had after handOver.
        Product.updateAdviceLinks(new JSONArray().put("810101"));

        assertTrue(product("810101").hasAdviceLink);
        assertFalse(product("810102").hasAdviceLink);
    }
}
