/*
 * The replacement backend's accounts (see Backend): certifying a person's account on a device with
 * a pharmacy's 7-digit code, PIN and birth date; the certificate enrolment, which signs the app's
 * PKCS#10 request with this server's own CA key; the pharmacy details that follow; the older
 * 6-digit association; migration of an older account; PIN check, change and reminder; contact
 * update; deletion; codes for a new device; moment times.
 *
 * Data keys: "accounts" (uid, association_id, email, dob "yyyy-MM-dd", code_pin, persons as the app
 * reads them, pharmacies = ids of data "pharmacies", moments, and what the app sent: enrolment
 * password, issued certificate serials, migrated data), "codes" (7-digit codes: code, uid, optional
 * pharmacy id), "offimobile_codes" (6-digit codes: code, pharmacy id) and "offimobile_associations"
 * (what the older flow made), "mails" (what would be e-mailed) and "invoices" (each invoice as the
 * app reads it, with the association_id it belongs to). Plain HTTP carries no client certificate,
 * so a request is matched to its account by uid and code_pin, or by code_pin alone where the app
 * sends nothing else.
 */
package com.obnorio.backend;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {
    /** The certificate enrolment URL, under Backend.BASE, that the association reply hands out. */
    static final String ENROL_PATH = "/pki/enrol";
    private static final X500Name CA_NAME = new X500Name("CN=Obnorio replacement CA");
    private static final KeyPair CA_KEYS = caKeys();
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend backend) {
        Data data = backend.data;
        backend.route("/api/public/mpm/v3/associate_pharmacy", request -> {
            JSONObject code = find(data.list("codes"), "code", request.get("code"));
            JSONObject account = code == null ? null : find(data.list("accounts"), "uid", code.getString("uid"));
            if (account == null || !unlock(account, request)) {
                return error("Unknown code, or wrong birth date or PIN code");
            }
            if (code.has("pharmacy") && find(account.getJSONArray("pharmacies"), code.getString("pharmacy")) < 0) {
                account.getJSONArray("pharmacies").put(code.getString("pharmacy"));
            }
            return Backend.Response.json(association(data, account));
        });
        backend.route(ENROL_PATH, request -> {
            JSONObject account = find(data.list("accounts"), "uid", request.get("user"));
            if (account == null || !account.optString("enrolment_password").equals(request.get("password"))) {
                return Backend.Response.text(403, "text/plain", "Unknown user or password");
            }
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(request.get("pkcs10req"))).readObject();
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                return Backend.Response.text(400, "text/plain", "Bad signature");
            }
            BigInteger serial = BigInteger.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
            list(account, "certificates").put(serial.toString());
            return Backend.Response.text(200, "text/plain", certificate(csr.getSubject(), csr.getSubjectPublicKeyInfo(), serial));
        });
        backend.route("/offimobile/whatsup2.php", request -> {
            JSONArray found = new JSONArray();
            for (String cip : request.get("pharmacy_cips").replace("'", "").split(",")) {
                JSONObject pharmacy = find(data.list("pharmacies"), "CIP", cip.trim());
                if (pharmacy != null) {
                    found.put(new JSONObject(pharmacy.toString()).put("codecip", pharmacy.getString("CIP")));
                }
            }
            return Backend.Response.json(new JSONObject().put("pharmacies", found));
        });
        backend.route("/api/public/mpm/v3/retrieve_association", request -> {
            JSONObject account = find(data.list("accounts"), "email", request.get("unique_id"));
            if (account == null || !unlock(account, request)) {
                return error("Unknown e-mail, or wrong birth date or PIN code");
            }
            for (String id : String.valueOf(request.get("ids_offimobile")).split(",")) {
                JSONObject older = find(data.list("offimobile_associations"), "association_id", id);
                if (older != null && find(account.getJSONArray("pharmacies"), older.getString("pharmacy")) < 0) {
                    account.getJSONArray("pharmacies").put(older.getString("pharmacy"));
                }
            }
            byte[] prescriptions = request.files.get("ids_photo_ordo");
            account.put("migrated", new JSONObject().put("offimobile", request.get("ids_offimobile"))
                    .put("advices", request.get("ids_photo_conseil"))
                    .put("prescriptions", prescriptions == null ? "" : new String(prescriptions, "UTF-8")));
            return Backend.Response.json(association(data, account));
        });
        backend.route("/offimobile/public/mpm/v3/associate_pharmacy", request -> {
            JSONObject code = find(data.list("offimobile_codes"), "code", request.get("code"));
            if (code == null) {
                return error("Unknown code");
            }
            JSONArray associations = data.list("offimobile_associations");
            String id = String.valueOf(7001 + associations.length());
            associations.put(new JSONObject().put("association_id", id).put("pharmacy", code.getString("pharmacy"))
                    .put("age", request.get("age")).put("gender", request.get("gender")).put("dob", request.get("dob")));
            return Backend.Response.json(new JSONObject().put("association_id", id)
                    .put("pharmacy", find(data.list("pharmacies"), "id", code.getString("pharmacy")))
                    .put("invoices", invoices(data, id)));
        });
        backend.route("/api/mpm/v3/check_pin", request -> pinAccount(data, request) == null
                ? error("Wrong PIN code") : Backend.Response.json(new JSONObject()));
        backend.route("/api/mpm/v3/change_pin", request -> {
            JSONObject account = pinAccount(data, request);
            if (account == null) {
                return error("Wrong PIN code");
            }
            account.put("code_pin", request.get("new_pin"));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/update_contact", request -> {
            JSONObject account = pinAccount(data, request);
            if (account == null) {
                return error("Wrong PIN code");
            }
            account.put("email", request.get("mail")).put("phone_number", request.get("phone"));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/account_delete", request -> {
            JSONArray accounts = data.list("accounts");
            int at = find(accounts, find(accounts, "uid", request.get("uid")));
            if (at < 0 || !accounts.getJSONObject(at).getString("code_pin").equals(request.get("code_pin"))) {
                return error("Unknown account");
            }
            accounts.remove(at);
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/public/mpm/v3/retrieve_pin", request -> {
            JSONObject account = find(data.list("accounts"), "email", request.get("unique_id"));
            if (account == null || !account.getString("dob").equals(request.get("dob"))) {
                return error("Unknown e-mail or birth date");
            }
            data.list("mails").put(new JSONObject().put("to", account.getString("email")).put("code_pin", account.getString("code_pin")));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/public/mpm/v3/send_token", request -> {
            JSONObject account = find(data.list("accounts"), "email", request.get("unique_id"));
            if (account == null || !account.getString("dob").equals(request.get("dob"))
                    || !account.getString("code_pin").equals(request.get("code_pin"))) {
                return error("Unknown e-mail, or wrong birth date or PIN code");
            }
            data.list("mails").put(new JSONObject().put("to", account.getString("email")).put("code", newCode(data, account)));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/get_activation_token", request -> {
            JSONObject account = pinAccount(data, request);
            return account == null ? error("Wrong PIN code")
                    : Backend.Response.json(new JSONObject().put("activation_code", newCode(data, account)));
        });
        backend.route("/api/mpm/v3/moment", request -> {
            JSONObject account = find(data.list("accounts"), "uid", request.get("uid"));
            if (account == null || !account.getString("code_pin").equals(request.get("code_pin"))) {
                return error("Unknown account");
            }
            int momentId = Integer.parseInt(request.get("moment_id"));
            JSONObject moment = find(list(account, "moments"), "moment_id", request.get("moment_id"));
            if (moment == null) {
                moment = new JSONObject().put("moment_id", momentId);
                account.getJSONArray("moments").put(moment);
            }
            moment.put("time", request.get("time"));
            JSONArray intakes = new JSONArray();
            for (String associationId : new LinkedHashSet<>(Arrays.asList(String.valueOf(request.get("associations")).split(",")))) {
                JSONArray invoices = invoices(data, associationId);
                for (int i = 0; i < invoices.length(); i++) {
                    JSONArray products = invoices.getJSONObject(i).optJSONArray("products");
                    for (int j = 0; products != null && j < products.length(); j++) {
                        JSONArray taken = products.getJSONObject(j).optJSONArray("intakes");
                        for (int k = 0; taken != null && k < taken.length(); k++) {
                            if (taken.getJSONObject(k).getInt("moment_id") == momentId) {
                                intakes.put(taken.getJSONObject(k));
                            }
                        }
                    }
                }
            }
            return Backend.Response.json(new JSONObject().put("intakes", intakes));
        });
    }

    /** The reply that certifies the account's persons on a device: who they are, where to enrol
     * their certificate, their pharmacies, moments and invoices. */
    private static JSONObject association(Data data, JSONObject account) throws JSONException {
        String uid = account.getString("uid");
        account.put("enrolment_password", UUID.randomUUID().toString());
        JSONArray pharmacies = new JSONArray();
        JSONArray ids = account.getJSONArray("pharmacies");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject pharmacy = find(data.list("pharmacies"), "id", ids.getString(i));
            pharmacies.put(new JSONObject().put("id", pharmacy.getString("id"))
                    .put("lsoInstalled", pharmacy.getInt("lsoInstalled")).put("CIP", pharmacy.getString("CIP")));
        }
        return new JSONObject()
                .put("certificateInfos", new JSONObject().put("login", uid).put("password", account.getString("enrolment_password"))
                        .put("dn", "CN=" + uid + ",O=Obnorio").put("url", Backend.BASE + ENROL_PATH))
                .put("persons", account.getJSONArray("persons"))
                .put("code_pin", account.getString("code_pin"))
                .put("association_id", account.getString("association_id"))
                .put("uid", uid)
                .put("pharmacies", pharmacies)
                .put("moments", list(account, "moments"))
                .put("invoices", invoices(data, account.getString("association_id")));
    }

    /** Birth date and PIN match; an account whose PIN was never chosen takes the one sent. */
    private static boolean unlock(JSONObject account, Backend.Request request) throws JSONException {
        if (account.getString("code_pin").isEmpty()) {
            account.put("code_pin", request.get("code_pin"));
        }
        return account.getString("dob").equals(request.get("dob")) && account.getString("code_pin").equals(request.get("code_pin"));
    }

    private static JSONObject pinAccount(Data data, Backend.Request request) throws JSONException {
        return request.get("code_pin") == null ? null : find(data.list("accounts"), "code_pin", request.get("code_pin"));
    }

    /** A new 7-digit code that certifies another device of the account. */
    private static String newCode(Data data, JSONObject account) throws JSONException {
        String code;
        do {
            code = String.valueOf(1000000 + RANDOM.nextInt(9000000));
        } while (find(data.list("codes"), "code", code) != null);
        data.list("codes").put(new JSONObject().put("code", code).put("uid", account.getString("uid")));
        return code;
    }

    private static JSONArray invoices(Data data, String associationId) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray invoices = data.list("invoices");
        for (int i = 0; i < invoices.length(); i++) {
            if (invoices.getJSONObject(i).optString("association_id").equals(associationId)) {
                found.put(invoices.getJSONObject(i));
            }
        }
        return found;
    }

    /** A PEM X.509 certificate for subject and key, signed by this server's CA key. */
    public static String certificate(X500Name subject, SubjectPublicKeyInfo key, BigInteger serial) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, serial,
                new Date(now.getTime() - 86400000L), new Date(now.getTime() + 365 * 86400000L), subject, key);
        StringWriter out = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(out)) {
            pem.writeObject(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())));
        }
        return out.toString();
    }

    public static String certificate(String uid, PublicKey key) throws Exception {
        return certificate(new X500Name("CN=" + uid + ",O=Obnorio"), SubjectPublicKeyInfo.getInstance(key.getEncoded()), BigInteger.ONE);
    }

    private static KeyPair caKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray list(JSONObject record, String name) throws JSONException {
        if (!record.has(name)) {
            record.put(name, new JSONArray());
        }
        return record.getJSONArray(name);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static int find(JSONArray array, Object item) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    private static Backend.Response error(String label) throws JSONException {
        return Backend.Response.json(new JSONObject().put("error", new JSONObject().put("label", label)));
    }
}
