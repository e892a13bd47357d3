package com.obnorio.application.activity.invoice;

import android.util.Base64;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.AlertText;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Product;
import com.obnorio.application.model.SspAlert;
import com.obnorio.application.model.SspMedicine;
import com.obnorio.backend.Backend;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests of the invoice screens start from: an active, certified account on the device
 * and on the server (association 5001 of the data file), and what the server hands over for it,
 * stored by the models as the association and the sync store it.
 */
final class PharmacySide {

    private static KeyPair keys;

    private PharmacySide() {
    }

    static Account certifiedAccount(Backend backend) throws Exception {
        backend.data.list("accounts").put(new JSONObject().put("uid", "U6").put("code_pin", "1234").put("association_id", "5001"));
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        X500Name name = new X500Name("CN=U6");
        StringWriter certificate = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(certificate)) {
            pem.writeObject(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                    name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        }
        Account account = new Account();
        account.firstName = "Marie";
        account.lastName = "Martin";
        account.uid = "U6";
        account.codePin = "1234";
        account.associationId = "5001";
        account.accountCertified = true;
        account.privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);
        account.publicKey = certificate.toString();
        account.createDefaultMoments(ObnorioApplication.getInstance());
        // The data file's intake is in the evening: an alarm is due whatever the hour of the run.
        account.moment6.time = "23:59";
        account.moment6.save();
        ObnorioApplication.getInstance().setLastActivity(account.getId());
        return account;
    }

    /** The account's invoices, advice pages and renewal alerts from the data file, stored. */
    static Account handOver(Backend backend) throws Exception {
        Account account = certifiedAccount(backend);
        Invoice.saveAllFromJson(ObnorioApplication.getInstance(), account, backend.data.list("invoices"));
        JSONArray advices = backend.data.list("prescription_advices");
        JSONArray productIds = new JSONArray();
        for (int i = 0; i < advices.length(); i++) {
            productIds.put(advices.getJSONObject(i).getString("product_id"));
        }
        Product.updateAdviceLinks(productIds);
        JSONArray alerts = backend.data.list("ssp_alerts");
        for (int i = 0; i < alerts.length(); i++) {
            storeAlert(alerts.getJSONObject(i));
        }
        return account;
    }

    /** One renewal alert of the server's shape, stored as the sync stores it. */
    static void storeAlert(JSONObject json) throws Exception {
        JSONArray medicines = json.getJSONObject("medicaments").getJSONArray("medicament");
        for (int i = 0; i < medicines.length(); i++) {
            SspAlert alert = new SspAlert();
            alert.alerteSSPId = json.getInt("alerteSSPId");
            alert.invoiceId = json.getString("invoiceId");
            alert.nextRenewalDate = json.getString("dateProchainRenouvellement");
            alert.setInvoiceStatus(true);
            Product product = Product.findByCip(medicines.getJSONObject(i).getJSONObject("cip").getString("codeCIP"));
            alert.productId = product.productId;
            alert.save();
            SspMedicine medicine = new SspMedicine();
            medicine.alerteSSPId = alert.alerteSSPId;
            medicine.cip = product.cip;
            medicine.save();
            Product.updateAlerteSSPId(alert.alerteSSPId, alert.invoiceId, product.cip);
        }
        JSONArray texts = json.getJSONObject("textes").getJSONArray("texte");
        for (int i = 0; i < texts.length(); i++) {
            AlertText text = new AlertText();
            text.alerteSSPId = json.getInt("alerteSSPId");
            text.message = texts.getJSONObject(i).getString("message");
            text.detailMessage = texts.getJSONObject(i).getString("detailMessage");
            text.save();
        }
    }
}
