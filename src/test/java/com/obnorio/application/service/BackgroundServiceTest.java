/*
 * Runs BackgroundService against the in-process Backend and measures its sync loop from outside.
 * One whatsup request counts as one sync attempt, and one UPDATE_PRESCRIPTIONS_ACTION broadcast
 * counts as one applied reply. The timing helpers alternate Robolectric's main looper with real
 * sleeps, so that work posted on the main thread and replies arriving from elsewhere both make
 * progress. Six seconds of looper time is one cycle. The tests cover what a sync applies, retry
 * and reset, certificate renewal, and keeping a single loop across restarts and destruction.
 * Holding the backend's monitor stalls its replies while the looper is advanced.
 */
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
import com.obnorio.application.util.ApiConstants;
import com.obnorio.backend.Backend;
import com.obnorio.backend.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private static long whatsups(Backend backend) {
        // Only paths ending in /mpm/v3/whatsup are counted, so enrolment and reply requests do not
        // affect the cycle counts.
        return backend.received.stream().filter(request -> request.path.endsWith("/mpm/v3/whatsup")).count();
    }

    /** The sync replies applied so far. */
    private static long applied() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> ApiConstants.UPDATE_PRESCRIPTIONS_ACTION.equals(intent.getAction())).count();
    }

    private static Account loaded(Account account) {
        // A fresh read from the database, so the assertions see what the sync stored and not the
        // test's own object in memory.
        return Account.load(Account.class, account.getId());
    }

    /** Lets a second of replies arrive. */
    private static void aSecond() throws InterruptedException {
        // Fifty rounds of 20 ms come to about one second, with looper time and wall time advancing
        // together.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets a second of replies arrive, then six seconds of the sync's clock pass and a request
     * posted then reach the backend. */
    private static void nextCycle() throws InterruptedException {
        aSecond();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The extra real second gives a request posted when the cycle fires time to reach the
        // backend before anything is counted.
        Thread.sleep(1000);
    }

    @Test
    public void theUnlockStartsTheSyncWhichAppliesWhatChangedRetriesAFailureAndEndsWithoutAnAccount() throws Exception {
        Backend backend = AppHost.backend();
        // A negative last activity means there is no current account when the service starts.
        ObnorioApplication.getInstance().setLastActivity(-1L);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Data.find(backend.data.list("accounts"), "uid", "U1001").put("pharmacies", new JSONArray().put("2001001"));
        Account account = AppHost.certifiedAccount(backend, "U1001", "1357");
        nextCycle();
        // A certified account created after the start does not make requests on its own: a whole
        // cycle later the backend has seen no whatsup.
        assertEquals(0, whatsups(backend));
        account.firstName = "Marie";
        account.save();
        Pharmacy centre = DocumentsHost.pharmacy(backend, "2001001");
        JSONObject sent = DocumentsHost.held(backend, "prescriptions", 41, account, centre);
        Prescription prescription = new Prescription();
        prescription.prescriptionId = 41;
        prescription.account = account;
        prescription.statusCode = Prescription.STATUS_PENDING;
        prescription.save();
        // The pharmacy's reply sets status 1 with a message; the sync must copy both onto the
        // local pending prescription.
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
        // The 07:30 time for moment 1 and the changed lastUpdate both come from the sync reply and
        // do not come from local edits.
        assertEquals("07:30", loaded(account).moment1.time);
        assertNotEquals("0", loaded(account).lastUpdate);

        // New moment times move the reminders of that moment.
        Data.find(backend.data.list("accounts"), "uid", "U1001").getJSONArray("moments")
                .put(new JSONObject().put("moment_id", 6).put("time", "21:15"));
        AppHost.waitFor(() -> "21:15".equals(loaded(account).moment6.time));
        Calendar reminder = Calendar.getInstance();
        // Intake.time is stored in seconds, hence the multiplication by 1000 before it becomes a
        // Calendar time.
        reminder.setTimeInMillis(((Intake) new Select().from(Intake.class).where("IntakeId = ?", "81010101").executeSingle()).time * 1000);
        assertEquals("2027/01/10 21:15", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(reminder.getTime()));

        // A refused sync is tried again at the next cycle.
        Data.find(backend.data.list("accounts"), "uid", "U1001").put("code_pin", "0000");
        long before = whatsups(backend);
        // Waiting for at least two more whatsups after the refusal shows that the failed cycle was
        // followed by a new attempt.
        AppHost.waitFor(() -> whatsups(backend) > before + 1);

        // A reset asked by the server deletes the accounts, so the next cycle ends without one.
        Data.find(backend.data.list("accounts"), "uid", "U1001").put("code_pin", "1357").put("reset", 1);
        // The reset clears the current account, which shows as a negative last activity.
        AppHost.waitFor(() -> ObnorioApplication.getInstance().getLastActivity() < 0);
        long reset = whatsups(backend);
        nextCycle();
        // No whatsup is added during a whole cycle after the reset, so the loop ends once there is
        // no account.
        assertEquals(reset, whatsups(backend));
    }

    @Test
    public void theSyncRenewsACertificateInItsLastMonthAndKeepsTheOldOneWhenTheEnrolmentFails() throws Exception {
        Backend backend = AppHost.backend();
        Account account = AppHost.certifiedAccount(backend, "U1001", "1357");
        JSONObject record = Data.find(backend.data.list("accounts"), "uid", "U1001");
        // An expiry one day (86400 seconds) from now puts the certificate inside its last month,
        // which triggers renewal.
        record.put("certificate_expires", System.currentTimeMillis() / 1000 + 86400);

        // The enrolment's password changes before the app uses it: the refusal stores no certificate and no key.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // Polls for up to 500 times 20 ms, about ten seconds, until the first whatsup arrives.
        for (int i = 0; i < 500 && whatsups(backend) == 0; i++) {
            Thread.sleep(20);
        }
        // The password is changed while holding the backend's monitor, so the change cannot
        // interleave with a request being served.
        synchronized (backend) {
            record.put("password", "changed");
        }
        AppHost.waitFor(() -> backend.received.stream().anyMatch(request -> request.path.equals("/ca/enrol")));
        aSecond();
        // After the refused enrolment, both stored keys still equal the ones held before renewal
        // began.
        assertEquals(account.publicKey, loaded(account).publicKey);
        assertEquals(account.privateKey, loaded(account).privateKey);

        // A later cycle enrols again with the backend's current password and stores the new
        // certificate.
        AppHost.waitFor(() -> !account.publicKey.equals(loaded(account).publicKey));

        Account renewed = loaded(account);
        // Both sides are trimmed, so only the certificate text is compared and not any surrounding
        // whitespace.
        assertEquals(record.getString("certificate").trim(), renewed.publicKey.trim());
        assertNotEquals(account.privateKey, renewed.privateKey);
        // The renewed certificate's expiry is more than 300 days ahead, so it is a fresh
        // certificate and not the old one extended.
        assertTrue(record.getLong("certificate_expires") > System.currentTimeMillis() / 1000 + 300 * 86400);
    }

    @Test
    public void theSyncKeepsOneLoopThroughAMissingCertificateAndASecondStartAndNoneOnceDestroyed() throws Exception {
        Backend backend = AppHost.backend();
        Account account = AppHost.certifiedAccount(backend, "U1001", "1357");
        String certificate = account.publicKey;
        // An empty public key makes the account uncertified, and the next two lines check that no
        // whatsup is sent while it stays so.
        account.publicKey = "";
        account.save();
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        nextCycle();
        assertEquals(0, whatsups(backend));
        account.publicKey = certificate;
        account.save();
        // Putting the certificate back lets the loop that is already running make its first
        // applied sync.
        AppHost.waitFor(() -> applied() == 1);

        // Started again with the next cycle pending, then with a request in flight; while the
        // backend is held, replies wait and only the cycles due run.
        synchronized (backend) {
            // A second start arrives while the next cycle is pending, and the backend is held so
            // that no reply can complete meanwhile.
            service.startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        AppHost.waitFor(() -> applied() >= 2);
        Thread.sleep(1000);
        // Exactly two whatsups after the second start show that it joined the existing loop
        // instead of adding one.
        assertEquals(2, whatsups(backend));
        synchronized (backend) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // A third start arrives with a request in flight and the backend still held.
            service.startCommand(0, 3);
        }
        AppHost.waitFor(() -> applied() >= 4);
        synchronized (backend) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        AppHost.waitFor(() -> whatsups(backend) >= 5);
        Thread.sleep(1000);
        // Exactly five whatsups over five due cycles means the loop still runs once per cycle.
        assertEquals(5, whatsups(backend));

        // Destroyed with a request in flight.
        service.destroy();
        nextCycle();
        // After destroy, even the request that was in flight starts no new cycle, so the count
        // stays at five.
        assertEquals(5, whatsups(backend));
    }
}
