package com.obnorio.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.obnorio.application.model.Account;
import com.obnorio.application.service.BackgroundService;
import com.obnorio.application.util.ApiConstants;
import com.obnorio.backend.Backend;
import com.obnorio.backend.CertificateAuthority;
import com.obnorio.backend.Data;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: the replacement backend, started once and reset for each test, a
 * certified account, the sync, and a wait that lets the app's HTTP replies reach the main thread.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Backend backend() {
        try {
            Backend backend = Backend.start();
            backend.data.reset();
            backend.received.clear();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An account as the certification leaves it on the phone and on the backend: a key and a
     * certificate of the backend's CA, its six moments, certified and active; the backend's record
     * of uid (made when missing) takes its PIN when it has none yet. Its user has let the app use the
     * camera and the storage.
     */
    public static Account certifiedAccount(Backend backend, String uid, String codePin) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String dn = "CN=" + uid + ", O=Obnorio patients";
        StringWriter request = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(request)) {
            pem.writeObject(new JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        }
        JSONObject record = Data.find(backend.data.list("accounts"), "uid", uid);
        if (record == null) {
            record = new JSONObject().put("uid", uid).put("code_pin", "");
            backend.data.list("accounts").put(record);
        }
        if (record.getString("code_pin").isEmpty()) {
            record.put("code_pin", codePin);
        }
        Account account = new Account();
        account.uid = uid;
        account.codePin = codePin;
        account.associationId = record.optString("association_id", null);
        account.accountCertified = true;
        account.privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);
        account.publicKey = CertificateAuthority.sign(request.toString(), dn);
        account.createDefaultMoments(RuntimeEnvironment.getApplication());
        ObnorioApplication application = ObnorioApplication.getInstance();
        application.setLastActivity(account.getId());
        application.setSyncing(true);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return account;
    }

    /** Starts the sync that the unlock asked for and waits until it has applied the backend's first reply. */
    public static ServiceController<BackgroundService> sync() {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> ApiConstants.UPDATE_PRESCRIPTIONS_ACTION.equals(intent.getAction())));
        return service;
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most twenty seconds. A condition that throws has not held yet. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        RuntimeException last = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting", last);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
