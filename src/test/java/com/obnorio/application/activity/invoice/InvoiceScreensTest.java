/*
 * Robolectric tests that walk the invoice screens after PharmacySide.handOver has put an account
 * and invoice 8101, with two products, on the fake Backend and into the local database. Screens
 * open one after another as in the app: a click records an Intent, started() takes it from the
 * shadow and checks its target, and the test builds the next activity from that Intent. The tests
 * cover the invoice list and its renewal badge, the details screen and its product rows, and
 * deletion, accepted, offline or refused. They also cover the renewal text, the adverse-effects
 * form round trip and the advice page fetched over HTTP.
 */
package com.obnorio.application.activity.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.AppHost;
import com.obnorio.application.R;
import com.obnorio.application.activity.WebViewActivity;
import com.obnorio.application.adapter.TreatmentAdapter;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Product;
import com.obnorio.backend.Backend;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvoiceScreensTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The Activity overloads search from the window's decor view, so any view in the window can be
     * found by id.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static boolean shown(Activity screen, int id) {
        return shown(screen.getWindow().getDecorView(), id);
    }

    /** The invoice screen as the invoice list opens it. */
    private static InvoiceDetailsActivity openInvoice() {
        // The extra is the database row id of invoice 8101 as a long, as the list passes it; the
        // notification case further down passes the invoice number as a String instead.
        Intent intent = new Intent().putExtra("invoice_id", Invoice.findByInvoiceId("8101").getId());
        return Robolectric.buildActivity(InvoiceDetailsActivity.class, intent).setup().get();
    }

    private static View product(Activity details, int row) {
        // Rows are the children of the products list in display order: in these tests row 0 is the
        // alerted Levothyroxine and row 1 the Paracetamol.
        return ((ViewGroup) details.findViewById(R.id.invoice_products_list)).getChildAt(row);
    }

    private static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity takes the recorded intent off the queue, so a second call for the
        // same click finds nothing; the class check fails at once if the click opened another
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void deleteFromMenu(InvoiceDetailsActivity details) {
        // Menu item 0 is taken as the delete action, and its identifier is read from the inflated
        // menu rather than written out.
        shadowOf(details).getOptionsMenu().performIdentifierAction(shadowOf(details).getOptionsMenu().getItem(0).getItemId(), 0);
        // The dialog is confirmed with its positive button, then the main looper is idled so work
        // posted by the confirmation runs before the test continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTreatmentsListOpensTheAccountsInvoicesWithTheirRenewalBadge() throws Exception {
        Account account = PharmacySide.handOver(AppHost.backend());
        // A plain Activity hosts the adapter, so the intent started by the click can be read from
        // its shadow.
        Activity treatments = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.Adapter adapter = new TreatmentAdapter(treatments, Collections.singletonList(account), account);
        // The FrameLayout serves only as the parent for inflating the row, with view type 0.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(treatments), 0);
        adapter.bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.list_item_treatment_invoices).performClick();

        InvoicesActivity list = Robolectric.buildActivity(InvoicesActivity.class, started(treatments, InvoicesActivity.class)).setup().get();
        // Idling the main looper lets the list's posted loading and layout finish before its rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invoices of Marie", list.getTitle().toString());
        assertFalse(shown(list, R.id.invoices_no_invoice));
        View row = ((RecyclerView) list.findViewById(R.id.activity_invoices_recycler_view)).getChildAt(0);
        assertEquals("Pharmacie du Centre", text(row, R.id.list_item_invoice_name));
        assertEquals("Dispensed on 01/12/2026", text(row, R.id.list_item_invoice_date));
        assertEquals("Dr Claire Petit", text(row, R.id.list_item_invoice_presciber));
        // The badge is shown because this invoice carries a renewal alert.
        assertTrue(shown(row, R.id.ssp_notifications));

        row.performClick();
        // The details screen receives the row id of invoice 8101 as a long, which the helper
        // openInvoice also uses.
        assertEquals((long) Invoice.findByInvoiceId("8101").getId(), started(list, InvoiceDetailsActivity.class).getLongExtra("invoice_id", 0));
    }

    @Test
    public void anInvoiceShowsItsOwnerPharmacyAndProductsFromTheListOrANotification() throws Exception {
        PharmacySide.handOver(AppHost.backend());
        InvoiceDetailsActivity details = openInvoice();

        assertEquals("Marie Martin", text(details, R.id.invoice_details_name));
        assertEquals("Pharmacie du Centre", text(details, R.id.invoice_details_pharmacy));
        assertEquals("Dispensed on 01/12/2026", text(details, R.id.invoice_details_date));
        assertEquals("Prescriber: Dr Claire Petit", text(details, R.id.invoice_prescripteur));
        // The intake message is shown for this invoice, which has scheduled intakes.
        assertTrue(shown(details, R.id.invoice_intake_message));
        View alerted = product(details, 0);
        assertEquals("Levothyroxine 75 µg x1", text(alerted, R.id.list_item_product_name));
        assertEquals("Your Levothyroxine prescription runs out soon: ask your doctor to renew it.", text(alerted, R.id.list_item_product_sspmessage));
        // Only the product with an alert shows both the message and the badge; the Paracetamol row
        // shows advice and no badge.
        assertTrue(shown(alerted, R.id.list_item_product_sspmessage) && shown(alerted, R.id.list_item_ssp_notifications));
        View other = product(details, 1);
        assertEquals("Paracetamol 1000 mg x2", text(other, R.id.list_item_product_name));
        assertEquals("If pain, up to three a day", text(other, R.id.list_item_product_comment));
        assertTrue(shown(other, R.id.list_item_product_advice));
        assertFalse(shown(other, R.id.list_item_ssp_notifications));

        // From a notification, the extra holds the invoice number as a String together with a flag
        // rather than the row id, and the screen still lists both products.
        Intent fromNotification = new Intent().putExtra("invoice_id", "8101").putExtra("launch_via_notification", true);
        details = Robolectric.buildActivity(InvoiceDetailsActivity.class, fromNotification).setup().get();
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.invoice_products_list)).getChildCount());
        assertEquals("Paracetamol 1000 mg x2", text(product(details, 1), R.id.list_item_product_name));
    }

    @Test
    public void deletingAnInvoiceRemovesItOnBothSidesAndItsReminder() throws Exception {
        Backend backend = AppHost.backend();
        Account account = PharmacySide.handOver(backend);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // handOver leaves a reminder alarm scheduled; after the deletion none remains.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The list is created before the deletion so it can be resumed afterwards and show its
        // empty state.
        InvoicesActivity list = Robolectric.buildActivity(InvoicesActivity.class, new Intent().putExtra("account_id", account.getId())).setup().get();
        InvoiceDetailsActivity details = openInvoice();

        deleteFromMenu(details);
        // The details screen finishes only after the delete succeeds; waiting for isFinishing
        // keeps the checks below from racing the request.
        AppHost.waitFor(details::isFinishing);

        // The last request is taken because handOver and the opened screens may have sent others
        // before it.
        Backend.Request sent = backend.received.get(backend.received.size() - 1);
        assertEquals("/api/mpm/v3/invoice_delete", sent.path);
        assertEquals("8101", sent.get("invoice_id"));
        // "1234" is the PIN handOver gave the account; the next test saves "0000" instead to have
        // the delete refused.
        assertEquals("1234", sent.get("code_pin"));
        assertEquals("U1001", sent.get("uid"));
        // The server marks the invoice with del "1" rather than dropping it from its list.
        assertEquals("1", backend.data.list("invoices").getJSONObject(0).getString("del"));
        assertNull(Invoice.findByInvoiceId("8101"));
        assertTrue(Product.findAll().isEmpty());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Calling onResume directly reloads the list, as returning to the screen would.
        list.onResume();
        assertTrue(shown(list, R.id.invoices_no_invoice));
        assertFalse(shown(list, R.id.activity_invoices_recycler_view));
    }

    @Test
    public void anInvoiceStaysWhenOfflineOrWhenTheServerRefuses() throws Exception {
        Backend backend = AppHost.backend();
        Account account = PharmacySide.handOver(backend);
        InvoiceDetailsActivity details = openInvoice();
        ConnectivityManager connectivity = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second half of the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        deleteFromMenu(details);
        // Offline, confirming leads to the delete_prescritpion_alert dialog and no request is
        // sent.
        assertEquals(details.getString(R.string.delete_prescritpion_alert),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(backend.received.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A wrong PIN saved locally makes the server refuse the delete.
        account.codePin = "0000";
        account.save();
        details = openInvoice();
        deleteFromMenu(details);
        // A refusal has nothing to wait on, so the test waits half a second of wall time for the
        // reply to arrive and be handled.
        long replied = System.currentTimeMillis() + 500;
        AppHost.waitFor(() -> System.currentTimeMillis() > replied);
        assertEquals("/api/mpm/v3/invoice_delete", backend.received.get(0).path);
        // After the refusal the screen stays open, the local invoice remains and the server's del
        // flag stays "0".
        assertFalse(details.isFinishing());
        assertNotNull(Invoice.findByInvoiceId("8101"));
        assertEquals("0", backend.data.list("invoices").getJSONObject(0).getString("del"));
    }

    @Test
    public void aMedicinesRenewalAlertOpensWithItsText() throws Exception {
        PharmacySide.handOver(AppHost.backend());
        InvoiceDetailsActivity details = openInvoice();

        // Row 0 is the product with the renewal alert, so the click opens MedicineDetailsActivity
        // rather than the advice page.
        product(details, 0).performClick();
        MedicineDetailsActivity medicine = Robolectric.buildActivity(MedicineDetailsActivity.class,
                started(details, MedicineDetailsActivity.class)).setup().get();

        assertEquals("Levothyroxine 75 µg x1", text(medicine, R.id.medicine_title));
        assertEquals("Your Levothyroxine prescription runs out soon: ask your doctor to renew it.", text(medicine, R.id.medicine_details));
    }

    @Test
    public void adverseEffectsAreSentAsAnXmlFormAndShownAgainAtTheNextOpening() throws Exception {
        Backend backend = AppHost.backend();
        PharmacySide.handOver(backend);
        InvoiceDetailsActivity details = openInvoice();
        details.findViewById(R.id.invoice_report_effects).performClick();
        Intent report = started(details, AdverseEffectsActivity.class);
        // The form is keyed by the invoice number under facture_id.
        assertEquals("8101", report.getStringExtra("facture_id"));

        AdverseEffectsActivity effects = Robolectric.buildActivity(AdverseEffectsActivity.class, report).setup().get();
        // Opening the form first fetches it with get_form; the looper is then idled so the reply
        // is applied before the boxes are clicked.
        AppHost.waitFor(() -> backend.received.size() == 1);
        assertEquals("/api/mpm/v3/get_form", backend.received.get(0).path);
        shadowOf(Looper.getMainLooper()).idle();
        effects.findViewById(R.id.checkbox_nausea).performClick();
        effects.findViewById(R.id.checkbox_headache).performClick();
        ((TextView) effects.findViewById(R.id.send_side_effects_message)).setText("Tired all day");
        effects.findViewById(R.id.send_adverse_effects_button).performClick();
        // Waiting until the server's forms list holds one entry means set_form was handled, not
        // merely sent.
        AppHost.waitFor(() -> backend.data.list("forms").length() == 1);

        Backend.Request sent = backend.received.get(1);
        assertEquals("/api/mpm/v3/set_form", sent.path);
        assertEquals("8101", sent.get("facture_id"));
        assertEquals("pharmacovigilance", sent.get("uid_form"));
        assertEquals("U1001", sent.get("uid"));
        JSONObject form = backend.data.list("forms").getJSONObject(0);
        // Each checked box becomes its own userReponses element in the stored XML.
        assertTrue(form.getString("xml").contains("<userReponses>nausees</userReponses>"));
        assertTrue(form.getString("xml").contains("<userReponses>mauxTete</userReponses>"));

        // A second screen built from the same intent reloads the saved form: the checked boxes and
        // the message come back, and the unchecked vomit box stays off.
        AdverseEffectsActivity again = Robolectric.buildActivity(AdverseEffectsActivity.class, report).setup().get();
        // The reload is asynchronous, so the test waits for the first box to be checked before
        // asserting the rest.
        AppHost.waitFor(() -> ((CheckBox) again.findViewById(R.id.checkbox_nausea)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_headache)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_vomit)).isChecked());
        assertEquals("Tired all day", text(again, R.id.send_side_effects_message));

        // A form that the server refuses, its invoice gone there meanwhile, is told as an error.
        assertNull(ShadowToast.getLatestToast());
        // Marking the invoice deleted on the server makes the next send fail, which the screen
        // reports with an error toast.
        backend.data.list("invoices").getJSONObject(0).put("del", "1");
        again.findViewById(R.id.send_adverse_effects_button).performClick();
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(again.getString(R.string.error_occurred),
                text(ShadowToast.getLatestToast().getView(), R.id.toast_message));
    }

    @Test
    public void aProductsAdvicePageOpensInTheAppFromTheServer() throws Exception {
        PharmacySide.handOver(AppHost.backend());
        InvoiceDetailsActivity details = openInvoice();

        product(details, 1).performClick();
        Intent page = started(details, WebViewActivity.class);
        // The title extra is a string resource id, not text.
        assertEquals(R.string.product_title, page.getIntExtra("title", 0));
        // The advice URL points at the local fake server and names the Paracetamol product id
        // 810102.
        assertEquals("http://127.0.0.1:8089/api/prescription_advice.php?product_id=810102", page.getStringExtra("url"));

        // A real HTTP request checks that the fake server serves the advice page for that product.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getStringExtra("url")).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream body = connection.getInputStream()) {
            assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Paracetamol 1000 mg</h1>"));
        }
    }
}
