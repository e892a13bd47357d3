/*
 * Runs a repeating sync loop on a Handler: onStartCommand builds request parameters from the
 * stored associations and pharmacies, then posts syncRunnable. Each cycle refreshes every stored
 * pharmacy, attaches unsent intakes and, when an account is active, posts the main request over an
 * SSL socket factory built from that account's stored key material. syncHandler turns the reply
 * into account details, prescriptions, pharmacies, invoices, advices, product links and renewal
 * alerts, may enroll a new client certificate, saves the account's last-update time and broadcasts
 * a refresh. Cycles chain only through scheduleNextSync from the reply callbacks, so a cycle with
 * no active account sends no main request and schedules no further cycle. The params object and
 * the account field are shared between the runnable and the reply handlers.
 */
package com.obnorio.application.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.model.AlertText;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.model.Product;
import com.obnorio.application.model.SspAlert;
import com.obnorio.application.model.SspMedicine;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundService extends Service {
    private static final String TAG = BackgroundService.class.getSimpleName();
    /**
     * Set in onStartCommand and cast to ObnorioApplication to read and reset the active account id
     * and the syncing flag.
     */
    Application application;
    private ApiClient apiClient;
    private AsyncJsonResponseHandler syncHandler;
    private AsyncJsonResponseHandler pendingHandler;
    /**
     * Loaded at each cycle and read later by syncHandler and by the certificate callback, so a
     * late callback sees whichever account the latest cycle loaded.
     */
    private Account account;
    /**
     * Null once the service is destroyed or unbound; scheduleNextSync checks this so replies
     * arriving afterwards start no new cycle.
     */
    private Handler handler;
    private Runnable syncRunnable;

    /**
     * Send a message to any registered observers of new prescriptions
     */
    private void broadcastPrescriptionUpdate() {
        // Receivers registered for this action string are told to reload; it is sent once after
        // each fully processed reply.
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.obnorio.application.UPDATE_PRESCRIPTIONS");
        sendBroadcast(msgIntent);
    }

    /**
     * The next cycle in five seconds, in place of any pending one; none once the service is
     * destroyed.
     */
    private void scheduleNextSync() {
        if (this.handler != null) {
            // Removing first keeps at most one pending cycle, even when several callbacks
            // reschedule.
            this.handler.removeCallbacks(syncRunnable);
            this.handler.postDelayed(syncRunnable, 5000);
        }
    }

    /**
     * Clear local database and stored files
     */
    private void resetLocalData() {
        Account.deleteAll();
        Pharmacy.deleteAll();
        ((ObnorioApplication) application).setLastActivity(-1L);
        ((ObnorioApplication) application).setSyncing(false);

        // The three folders under the app's external data directory hold account, advice and
        // prescription files; each is removed with its contents.
        AppUtils.deleteRecursively(Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName() + "/accounts");
        AppUtils.deleteRecursively(Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName() + "/advices");
        AppUtils.deleteRecursively(Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName() + "/prescriptions");
    }

    @Override
    public IBinder onBind(Intent arg0) {

        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Dropping the pending cycle and nulling the handler stops the loop, because any reply
        // still in flight finds a null handler in scheduleNextSync.
        this.handler.removeCallbacks(syncRunnable);
        this.handler = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.application = this.getApplication();
        this.apiClient = ObnorioApplication.getInstance().getApiClient();
        // A repeated start replaces the loop, so the previous runnable's pending cycle is removed
        // before a new runnable and handler are built.
        if (this.handler != null) {
            this.handler.removeCallbacks(syncRunnable);
        }

        // Only the pharmacy refresh in syncRunnable reads these preferences, for its "last_update"
        // value.
        final SharedPreferences prefs = this.getSharedPreferences("obnorio_prefs", MODE_PRIVATE);

        final RequestParams params = AppUtils.buildRequestParams(this);
        // Association ids are joined with commas, for example ids 4 and 9 give "4,9"; with none
        // the parameter is left out. The list is built once per start, so later changes are only
        // sent after the next start.
        String association_ids = "";
        for (Association association : Association.listAll()) {
            if (association_ids.length() > 0) {
                association_ids += ",";
            }
            association_ids += association.associationId;
        }
        if (association_ids.length() > 0) {
            params.put("associations", association_ids);
        }

        // Same comma-joined list for the stored pharmacy ids, also fixed for the life of this
        // start.
        String pharmacy_ids = "";
        for (Pharmacy pharmacy : Pharmacy.findAll()) {
            if (pharmacy_ids.length() > 0) {
                pharmacy_ids += ",";
            }
            pharmacy_ids += pharmacy.pharmacyId;
        }
        if (pharmacy_ids.length() > 0) {
            params.put("pharmacies", pharmacy_ids);
        }

        this.syncRunnable = new Runnable() {
            @Override
            public void run() {
                // Each stored pharmacy gets its own request carrying its CIP wrapped in single
                // quotes, for example "'123'"; the replies arrive asynchronously and only the
                // first pharmacy in each reply is saved.
                for (Pharmacy pharmacy : Pharmacy.findAll()) {
                    final RequestParams localpharmacyparams = AppUtils.buildRequestParams(getApplicationContext());
                    localpharmacyparams.put("lastupdate", prefs.getString("last_update", "0"));
                    localpharmacyparams.put("pharmacy_cips", "'" + pharmacy.cip + "'");

                    AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (response.getJSONArray("pharmacies").length() > 0) {
                                    Pharmacy pharmacy = Pharmacy.fromJson(response.getJSONArray("pharmacies").getJSONObject(0));
                                    pharmacy.save();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    };
                    apiClient.postOffimobile("whatsup2.php", localpharmacyparams, handler);
                }

                // Read at each cycle, since each reply marks all intakes sent.
                String intakelist = "";
                for (Intake intake : Intake.findUnsent()) {
                    if (intakelist.length() > 0) {
                        intakelist += ",";
                    }
                    // Each entry is the intake id, a dash, then 1 if taken and 0 if not; intakes
                    // 12 (taken) and 15 (not taken) give "12-1,15-0".
                    intakelist += intake.intakeId + "-";
                    if (intake.taken == false) {
                        intakelist += "0";
                    } else {
                        intakelist += "1";
                    }
                }
                // params lives across cycles, so the old list is removed first; otherwise a list
                // already marked sent would be posted again once no intakes are pending.
                params.remove("unpostedIntakes");
                if (intakelist.length() > 0) {
                    params.put("unpostedIntakes", intakelist);
                }

                Long activeAccountId = ((ObnorioApplication) application).getLastActivity();
                // A negative id, as set by resetLocalData, means no active account, so no main
                // request is sent in this cycle.
                if (activeAccountId >= 0) {
                    account = new Account();
                    account = new Select().from(Account.class).where("id = ?", activeAccountId).executeSingle();
                    // Written again at each cycle so the request carries the current account's
                    // pin, last update time and uid.
                    params.put("code_pin", account.codePin);
                    params.put("lastupdate", account.lastUpdate);
                    params.put("uid", account.uid);

                    try {
                        // The client SSL context is built from the account's stored certificate
                        // text and base64 private key, both written by the certificate enrollment
                        // callback below.
                        apiClient.postWithFactory("mpm/v3/whatsup", params, syncHandler, AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        // A failure while building the factory or posting is sent to onFailure so
                        // the loop is still rescheduled.
                        syncHandler.onFailure(0, null, e, (JSONObject) null);
                    }
                }
            }
        };

        this.syncHandler = new AsyncJsonResponseHandler() {
            // Instance fields of the handler, so they persist across every reply for this start;
            // timeOffset is recomputed from each reply that carries timeDifference.
            long timeOffset = 0;
            // Together these give the renewal grace period: 2 × 24 × 60 × 60 × 1000 = 172,800,000
            // ms, that is two days.
            long daysToAdd = 2;
            long hoursPerDay = 24;
            long minutesPerHour = 60;
            long secondsPerMinute = 60;

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                // Text failures are routed to the JSON overload so both kinds of failure
                // reschedule the loop.
                onFailure(statusCode, headers, e, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // A failed request is tried again at the next cycle
                scheduleNextSync();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Called before the try block, so the intakes sent with this request are not sent
                // again even if parsing the reply fails later.
                Intake.markAllSent();

                try {
                    // A non-empty certificateInfos object starts certificate enrollment using the
                    // login, password, subject DN and enrollment URL that the server sent.
                    if (response.has("certificateInfos") && response.getJSONObject("certificateInfos").length() > 0) {
                        String login = response.getJSONObject("certificateInfos").getString("login").toString();
                        String password = response.getJSONObject("certificateInfos").getString("password").toString();
                        final String dn = response.getJSONObject("certificateInfos").getString("dn").toString();
                        String url = response.getJSONObject("certificateInfos").getString("url").toString();

                        // Putting Bouncy Castle at position 1 makes it the preferred provider for
                        // the key generation and signing below.
                        Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);

                        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                        kpg.initialize(2048);
                        // A new 2048-bit RSA pair is generated for each enrollment.
                        KeyPair kp = kpg.generateKeyPair();
                        PrivateKey privateKey = kp.getPrivate();
                        // The private key's encoded bytes are base64 text so they can be stored on
                        // the account; the value is final so the callback can store it once the
                        // certificate arrives.
                        final String encoded = Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT);
                        PublicKey publicKey = kp.getPublic();

                        // The request is signed with SHA1withRSA using the new private key, which
                        // proves that the requester holds it.
                        org.bouncycastle.operator.ContentSigner signGen = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withRSA").build(privateKey);

                        X500Principal principalDN = new X500Principal(dn);

                        PKCS10CertificationRequest request = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(principalDN, publicKey).build(signGen);

                        // PEM-encode the certificate signing request
                        StringWriter sw = new StringWriter();
                        JcaPEMWriter pemWrt = new JcaPEMWriter(sw);
                        pemWrt.writeObject(request);
                        pemWrt.close();
                        sw.close();

                        // This local params shadows the shared one, so the enrollment form does
                        // not change the sync request parameters.
                        final RequestParams params = AppUtils.buildRequestParams(getApplicationContext());
                        params.put("user", login);
                        params.put("password", password);
                        params.put("pkcs10req", sw);
                        params.put("resulttype", "1");

                        AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                                // A plain-text answer (status 200) is the client certificate, stored with
                                // its new key; an error stores nothing and the old pair stays.
                                if (statusCode != 200 || response == null) {
                                    return;
                                }
                                // account is the field, read when this reply arrives, so the
                                // certificate is stored on the account loaded by the latest cycle.
                                account.privateKey = encoded;
                                account.publicKey = response.toString();
                                // Stamped in Unix seconds, the same unit as the lastupdate sent
                                // with each sync request.
                                account.lastUpdate = String.valueOf(System.currentTimeMillis() / 1000);
                                account.save();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            }
                        };
                        apiClient.postForm(url, params, handler);

                    }

                    // getJSONArray throws when "persons" is missing, which sends control to the
                    // catch below and skips every later step of this reply.
                    JSONArray apiPatients = response.getJSONArray("persons");
                    if (apiPatients.length() > 0) {
                        for (int i = 0; i < apiPatients.length(); i++) {
                            JSONObject patient = apiPatients.getJSONObject(i);
                            // Every person is written onto the same account, so with several
                            // persons the last one's values remain.
                            account.firstName = patient.getString("firstname");
                            account.lastName = patient.getString("lastname");
                            // Phone, gender and birth date only replace stored values when present
                            // and non-empty; email replaces the stored value whenever the key
                            // exists, even if empty.
                            if (patient.has("phone_number") && !patient.getString("phone_number").isEmpty()) account.phone = patient.getString("phone_number") ;
                            if (patient.has("gender") && !patient.getString("gender").isEmpty()) account.gender = patient.getString("gender");
                            if (patient.has("dob") && !patient.getString("dob").isEmpty()) account.birthDate = patient.getString("dob") ;

                            if (patient.has("email")) account.email = patient.getString("email") ;
                            account.associationId = patient.getString("association_id");
                            account.save();
                        }
                    }

                    if (response.has("timeDifference")) {
                        // Offset given as a sign followed by HH:MM
                        String offset = response.getString("timeDifference");
                        // The sign character is skipped; "+02:00" gives 2 × 3600 = 7200 s and 0 ×
                        // 60 = 0 s, so clientOffset is 7,200,000 ms.
                        long hours = Integer.parseInt(offset.substring(1, 3)) * 3600;
                        long minutes = Integer.parseInt(offset.substring(4, 6)) * 60;
                        long clientOffset = (hours + minutes) * 1000;
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                        long mills = cal.getTimeInMillis();
                        // With a device zone offset of 3,600,000 ms and the example above,
                        // timeOffset is 3,600,000 − 7,200,000 = −3,600,000 ms.
                        timeOffset = TimeZone.getDefault().getOffset(mills) - clientOffset;
                    }

                    if (response.has("reset") && response.getInt("reset") == 1) {
                        // The reset runs before the lists below are read, so the same reply can
                        // refill the cleared tables.
                        resetLocalData();
                    }

                    // Each optional list defaults to an empty array, so the length checks below
                    // simply skip what the reply left out.
                    JSONArray apiPrescriptions = new JSONArray();
                    if (response.has("prescriptions")) {
                        apiPrescriptions = response.getJSONArray("prescriptions");
                    }

                    JSONArray apiPharmacies = new JSONArray();
                    if (response.has("pharmacies")) {
                        apiPharmacies = response.getJSONArray("pharmacies");
                    }

                    JSONArray apiInvoices = new JSONArray();
                    if (response.has("invoices")) {
                        apiInvoices = response.getJSONArray("invoices");
                    }

                    JSONArray apiAdvices = new JSONArray();
                    if (response.has("advices")) {
                        apiAdvices = response.getJSONArray("advices");
                    }

                    JSONArray apiMoments = new JSONArray();
                    if (response.has("moments")) {
                        apiMoments = response.getJSONArray("moments");
                        // Moment times are applied to the account as soon as they are read.
                        account.updateMomentTimes(apiMoments);
                    }

                    JSONArray apiPrescriptionAdvices = new JSONArray();
                    if (response.has("prescriptionAdvices")) {
                        apiPrescriptionAdvices = response.getJSONArray("prescriptionAdvices");
                    }

                    if (apiPrescriptions.length() > 0) {
                        int i;
                        for (i = 0; i < apiPrescriptions.length(); i++) {
                            JSONObject apiPrescription = apiPrescriptions.getJSONObject(i);
                            Prescription prescription;
                            // Prescriptions are matched by server id; a known one only takes the
                            // new status and reply, while an unknown one is created with all
                            // fields.
                            prescription = new Select().from(Prescription.class).where("PrescriptionId = ?", apiPrescription.getString("id")).executeSingle();
                            if (prescription != null) {
                                // Prescription already exists, only need to update returned values.
                                prescription.statusCode = Integer.valueOf(apiPrescription.getString("statusCode"));

                                if (apiPrescription.has("reply")) {
                                    try {
                                        prescription.replyMessage = apiPrescription.getJSONObject("reply").getString("message");
                                    } catch (Exception e) {
                                        prescription.replyMessage = "";
                                    }
                                    // The reply date is read as milliseconds, while the
                                    // prescription date on the create path is read as seconds and
                                    // multiplied by 1000.
                                    prescription.replyDate = AppUtils.formatDateTime(new Date(Long.parseLong(apiPrescription.getJSONObject("reply").getString("date"))));
                                }
                            } else {
                                prescription = new Prescription();
                                prescription.prescriptionId = Integer.valueOf(apiPrescription.getString("id"));
                                prescription.account = account;
                                // pharmacyName holds the pharmacy's CIP code, not a display name.
                                prescription.pharmacyName = apiPrescription.getJSONObject("pharmacy").getString("CIP");
                                prescription.statusCode = Integer.valueOf(apiPrescription.getString("statusCode"));
                                prescription.date = AppUtils.formatDateTime(new Date(Long.parseLong(apiPrescription.getString("date")) * 1000));
                                // Only status code 3 leaves a new prescription unarchived.
                                prescription.archived = prescription.statusCode != 3;
                                prescription.message = apiPrescription.getString("message");

                                if (apiPrescription.has("reply")) {
                                    if (apiPrescription.getJSONObject("reply").has("message")) {
                                        prescription.replyMessage = apiPrescription.getJSONObject("reply").getString("message");
                                    } else {
                                        prescription.replyMessage = "";
                                    }
                                    prescription.replyDate = AppUtils.formatDateTime(new Date(Long.parseLong(apiPrescription.getJSONObject("reply").getString("date"))));
                                }
                            }
                            prescription.save();

                        }
                    }

                    if (apiPharmacies.length() > 0) {
                        for (int i = 0; i < apiPharmacies.length(); i++) {
                            Pharmacy pharmacy = Pharmacy.fromJson(apiPharmacies.getJSONObject(i));
                            Log.e("pharmacy:::",pharmacy.toString());
                            pharmacy.save();
                            // Id and flag are copied into finals so the per-pharmacy callback can
                            // build its record after this loop has moved on.
                            final String pharmacyId = apiPharmacies.getJSONObject(i).getString("id");
                            // Any lsoInstalled value above zero counts as installed.
                            final boolean lsoInstalled = apiPharmacies.getJSONObject(i).getInt("lsoInstalled") > 0;
                            final RequestParams localpharmacyparams = AppUtils.buildRequestParams(getApplicationContext());
                            // This refresh sends the account's last update time, while the refresh
                            // in syncRunnable sends the "last_update" preference.
                            localpharmacyparams.put("lastupdate", account.lastUpdate);
                            localpharmacyparams.put("pharmacy_cips", "'" + apiPharmacies.getJSONObject(i).getString("CIP") + "'");

                            AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    Pharmacy pharmacy = Pharmacy.fromJsonWithLocale(response, pharmacyId, lsoInstalled);
                                    pharmacy.save();
                                }
                            };
                            apiClient.postOffimobile("whatsup2.php", localpharmacyparams, handler);

                        }
                    }

                    if (apiInvoices.length() > 0) {
                        Invoice.saveAllFromJson(BackgroundService.this, account, apiInvoices);
                    }

                    if (apiAdvices.length() > 0) {
                        int i;
                        for (i = 0; i < apiAdvices.length(); i++) {
                            JSONObject apiAdvice = apiAdvices.getJSONObject(i);
                            Advice advice;
                            // Advices follow the prescription pattern: matched by server id,
                            // updated in place if found, otherwise created in full.
                            advice = new Select().from(Advice.class).where("AdviceId = ?", apiAdvice.getString("id")).executeSingle();
                            if (advice != null) {
                                // Advice already exists, only need to update returned values.
                                advice.statusCode = Integer.valueOf(apiAdvice.getString("statusCode"));
                                if (apiAdvice.has("reply")) {
                                    if (apiAdvice.getJSONObject("reply").has("message")) {
                                        advice.replyMessage = apiAdvice.getJSONObject("reply").getString("message");
                                    } else {
                                        advice.replyMessage = "";
                                    }
                                    advice.replyDate = AppUtils.formatDateTime(new Date(Long.parseLong(apiAdvice.getJSONObject("reply").getString("date"))));
                                }
                                advice.save();
                            } else {
                                advice = new Advice();
                                advice.adviceId = Integer.valueOf(apiAdvice.getString("id"));
                                advice.account = account;
                                advice.pharmacyName = apiAdvice.getJSONObject("pharmacy").getString("CIP");
                                advice.statusCode = Integer.valueOf(apiAdvice.getString("statusCode"));
                                advice.date = AppUtils.formatDateTime(new Date(Long.parseLong(apiAdvice.getString("date")) * 1000));
                                // As with prescriptions, only status code 3 leaves a new advice
                                // unarchived.
                                advice.archived = advice.statusCode != 3;
                                try {
                                    // A missing message gives an empty string instead of ending
                                    // the processing of this reply.
                                    advice.message = apiAdvice.getString("message");
                                } catch (Exception e) {
                                    advice.message = "";
                                }

                                if (apiAdvice.has("reply")) {
                                    try {
                                        advice.replyMessage = apiAdvice.getJSONObject("reply").getString("message");
                                    } catch (Exception e) {
                                        advice.replyMessage = "";
                                    }
                                    advice.replyDate = AppUtils.formatDateTime(new Date(Long.parseLong(apiAdvice.getJSONObject("reply").getString("date"))));
                                }
                                advice.save();
                            }
                        }
                    }

                    if (apiPrescriptionAdvices.length() > 0) {
                        Product.updateAdviceLinks(apiPrescriptionAdvices);
                    }

                    JSONArray sspalerts_array = new JSONArray();
                    if (response.has("bretignyAlertesSSP")) {

                        // When the reply carries alerts, the account's earlier alerts are deleted
                        // and invoice renewals are reset before rebuilding; without the key the
                        // stored alerts stay as they are.
                        SspAlert.deleteByAccount(account);
                        Invoice.resetRenewals();

                        sspalerts_array = response.getJSONObject("bretignyAlertesSSP").getJSONArray("bretignyAlerteSSP");
                        int l;
                        for (l = 0; l < sspalerts_array.length(); l++) {
                            JSONObject apiSspAlerts = sspalerts_array.getJSONObject(l);

                            // 2 days in ms, added to the server's renewal time, which is given in
                            // milliseconds.
                            Long renewalMilliSeconds = daysToAdd * hoursPerDay * minutesPerHour * secondsPerMinute * 1000;

                            // Only keep alerts whose renewal date plus the grace period is still ahead
                            Timestamp stamp = new Timestamp(apiSspAlerts.getLong("dateProchainRenouvellement") + renewalMilliSeconds);
                            Timestamp current = new Timestamp(System.currentTimeMillis());
                            // An alert renewing at a given time is kept until two days after that
                            // time, then dropped at the next rebuild.
                            if (stamp.compareTo(current) > 0) {
                                // One SspAlert row is saved per medicine, so an alert listing
                                // three medicines gives three rows sharing one alerteSSPId.
                                JSONArray medics = apiSspAlerts.getJSONObject("medicaments").getJSONArray("medicament");
                                int k;
                                for (k = 0; k < medics.length(); k++) {
                                    JSONObject med = medics.getJSONObject(k);
                                    SspAlert msspAlert = new SspAlert();
                                    msspAlert.alerteSSPId = apiSspAlerts.getInt("alerteSSPId");
                                    msspAlert.invoiceId = apiSspAlerts.getString("invoiceId");
                                    msspAlert.accountId = apiSspAlerts.getInt("patientId");
                                    msspAlert.dureeRestante = apiSspAlerts.getString("dureeRestante");
                                    // Stored in Unix seconds, as Invoice.findRenewalAlertsByAccount reads it
                                    msspAlert.nextRenewalDate = String.valueOf(apiSspAlerts.getLong("dateProchainRenouvellement") / 1000);

                                    msspAlert.setInvoiceStatus(true);
                                    // The medicine's CIP is looked up among the stored products,
                                    // and the alert row takes that product's id.
                                    Product product = Product.findByCip(med.getJSONObject("cip").getString("codeCIP"));

                                    msspAlert.productId = product.productId;
                                    msspAlert.save();
                                    SspMedicine medicine = new SspMedicine();
                                    medicine.alerteSSPId = msspAlert.alerteSSPId;
                                    medicine.cip = product.cip;
                                    medicine.save();

                                    // Links the product, by CIP, to this alert and invoice.
                                    Product.updateAlerteSSPId(msspAlert.alerteSSPId, msspAlert.invoiceId, product.cip);

                                }

                                JSONArray texte = apiSspAlerts.getJSONObject("textes").getJSONArray("texte");
                                int j;
                                // Texts are saved once per alert, not once per medicine.
                                for (j = 0; j < texte.length(); j++) {
                                    JSONObject textR = texte.getJSONObject(j);
                                    AlertText alertT = new AlertText();
                                    alertT.alerteSSPId = apiSspAlerts.getInt("alerteSSPId");
                                    alertT.message = textR.getString("message");
                                    alertT.detailMessage = textR.getString("detailMessage");
                                    alertT.save();
                                }

                            }
                        }


                    }
                    // Saved only when every step above succeeded; after a failure the next cycle
                    // sends the older last update time and the server can send the same data
                    // again.
                    account.lastUpdate = String.valueOf(System.currentTimeMillis() / 1000);
                    account.save();
                    broadcastPrescriptionUpdate();
                } catch (Exception e) {
                    // Any exception above ends processing of this reply, but the loop still
                    // continues below.
                    Log.e(TAG, e.getMessage(), e);
                }

                // Each successful reply, processed fully or not, queues the next cycle five
                // seconds later.
                scheduleNextSync();
            }
        };

        // The handler is bound to the thread calling onStartCommand, so every cycle and its
        // database work runs there.
        handler = new Handler();
        // The first cycle runs as soon as possible; later ones are queued by the callbacks.
        handler.post(syncRunnable);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding stops the loop the same way onDestroy does.
        handler.removeCallbacks(syncRunnable);
        handler = null;
        return super.onUnbind(intent);
    }
}
