/*
 * The replacement backend's certificate authority (see Backend): the enrolment URL that an
 * association hands the app in certificateInfos. It checks the login and password given with the
 * association, signs the app's PKCS#10 request with its own CA key (BouncyCastle) and answers the
 * PEM certificate as plain text. The CA key is made when the server first needs it.
 */
package com.obnorio.backend;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class CertificateAuthority {
    static final String PATH = "/ca/enrol";
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    private static final X500Name NAME = new X500Name("CN=Obnorio replacement CA");
    private static final long YEAR_MS = 365L * 24 * 3600 * 1000;
    private static KeyPair key;

    static void register(Backend backend) {
        backend.route(PATH, request -> {
            JSONObject account = null;
            JSONArray accounts = backend.data.list("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).optString("login").equals(request.get("user"))) {
                    account = accounts.getJSONObject(i);
                }
            }
            if (account == null || !account.getString("password").equals(request.get("password"))) {
                return Backend.Response.text(403, "text/plain", "Unknown login or password");
            }
            String certificate = sign(request.get("pkcs10req"), account.getString("dn"));
            if (certificate == null) {
                return Backend.Response.text(400, "text/plain", "The request is not signed by its key for " + account.getString("dn"));
            }
            account.put("certificate", certificate).put("certificate_expires", (System.currentTimeMillis() + YEAR_MS) / 1000);
            return Backend.Response.text(200, "text/plain", certificate);
        });
    }

    /** Gives the account a login, password and subject for its enrolment; answers them with the
     * enrolment URL, as certificateInfos. */
    static JSONObject enrolment(JSONObject account) throws Exception {
        account.put("login", "patient-" + account.getString("uid"))
                .put("password", UUID.randomUUID().toString())
                .put("dn", "CN=" + account.getString("uid") + ", O=Obnorio patients");
        return new JSONObject().put("login", account.getString("login")).put("password", account.getString("password"))
                .put("dn", account.getString("dn")).put("url", Backend.BASE + PATH);
    }

    /** The PEM certificate for a PEM PKCS#10 request, or null unless the request is signed by its
     * own key and names the subject dn. */
    public static synchronized String sign(String request, String dn) throws Exception {
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(request)).readObject();
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(csr.getSubjectPublicKeyInfo()))
                || !new X500Principal(csr.getSubject().getEncoded()).equals(new X500Principal(dn))) {
            return null;
        }
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(NAME, new BigInteger(63, new SecureRandom()),
                new Date(now - 60000), new Date(now + YEAR_MS), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(key.getPrivate())));
        }
        return pem.toString();
    }
}
