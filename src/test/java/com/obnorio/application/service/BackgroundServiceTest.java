package com.obnorio.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.query.Select;
import com.obnorio.application.AppHost;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.activity.prescription.DocumentsHost;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.model.Product;
import com.obnorio.backend.Backend;
import com.obnorio.backend.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private static long whatsups(Backend backend) {
        return backend.received.stream().filter(request -> request.path.endsWith("/mpm/v3/whatsup")).count();
    }

    private static Account loaded(Account account) {
        return Account.load(Account.class, account.getId());
    }

    /** Lets a second of replies arrive, then six seconds of the sync's clock pass and a request
     * posted then reach the backend. */
    private static void nextCycle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
    }

    @Test
    public void theUnlockStartsTheSyncWhichAppliesWhatChangedAndEndsWithoutAnAccountOrOnARefusal() throws Exception {
        Backend backend = AppHost.backend();
        ObnorioApplication.getInstance().setLastActivity(-1L);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Data.find(backend.data.list("accounts"), "uid", "U1001").put("pharmacies", new JSONArray().put("2001001"));
        Account account = AppHost.certifiedAccount(backend, "U1001", "1357");
        nextCycle();
        assertEquals(0, whatsups(backend));
        account.firstName = "Marie";
        account.save();
        Pharmacy centre = DocumentsHost.pharmacy(backend, "2001001");
        JSONObject sent = DocumentsHost.held(backend, "prescriptions", 41, account, centre);
        Prescription prescription = new Prescription();
        prescription.prescriptionId = 41;
        prescription.account = account;
        prescription.statusCode = Prescription.STATUS_CLOSED;
        prescription.save();
        DocumentsHost.post("/lso/reply", "id=41&codecip=2001001&statusCode=1&message=Ready+tomorrow");
        sent.put("date", 0);

        AppHost.sync();
        prescription = new Select().from(Prescription.class).where("PrescriptionId = ?", 41).executeSingle();
        assertEquals(1, prescription.statusCode);
        assertEquals("Ready tomorrow", prescription.replyMessage);
        Invoice invoice = Invoice.findByInvoiceId("8101");
        assertEquals(account.getId(), invoice.account.getId());
        assertEquals(1, loaded(account).getRenewals().size());
        assertTrue(((Product) new Select().from(Product.class).where("ProductId = ?", "810102").executeSingle()).hasAdviceLink);
        assertEquals("07:30", loaded(account).moment1.time);
        assertNotEquals("0", loaded(account).lastUpdate);

        // New moment times move the reminders of that moment.
        Data.find(backend.data.list("accounts"), "uid", "U1001").getJSONArray("moments")
                .put(new JSONObject().put("moment_id", 6).put("time", "21:15"));
        AppHost.waitFor(() -> "21:15".equals(loaded(account).moment6.time));
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(((Intake) new Select().from(Intake.class).where("IntakeId = ?", "81010101").executeSingle()).time * 1000);
        assertEquals("2027/01/10 21:15", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(reminder.getTime()));

        // A refused sync ends the cycle.
        Data.find(backend.data.list("accounts"), "uid", "U1001").put("code_pin", "0000");
        long before = whatsups(backend);
        AppHost.waitFor(() -> whatsups(backend) > before);
        nextCycle();
        assertEquals(before + 1, whatsups(backend));
    }

    @Test
    public void theSyncRenewsACertificateInItsLastMonth() throws Exception {
        Backend backend = AppHost.backend();
        Account account = AppHost.certifiedAccount(backend, "U1001", "1357");
        JSONObject record = Data.find(backend.data.list("accounts"), "uid", "U1001");
        record.put("certificate_expires", System.currentTimeMillis() / 1000 + 86400);

        AppHost.sync();
        AppHost.waitFor(() -> !account.publicKey.equals(loaded(account).publicKey));

        Account renewed = loaded(account);
        assertEquals(record.getString("certificate").trim(), renewed.publicKey.trim());
        assertNotEquals(account.privateKey, renewed.privateKey);
        assertTrue(record.getLong("certificate_expires") > System.currentTimeMillis() / 1000 + 300 * 86400);
    }
}
