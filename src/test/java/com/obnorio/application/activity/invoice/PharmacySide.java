package com.obnorio.application.activity.invoice;

import com.obnorio.application.AppHost;
import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;
import com.obnorio.backend.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * What the tests of the invoice screens start from: Marie Martin certified on the device (the
 * backend's account U1001, association 5001 of the data file) and what the sync hands over for
 * her: her invoice, its intake tomorrow at 23:59, its advice pages and its renewal alert, due in a month.
 */
final class PharmacySide {
    static final long DAY = 86400000L;

    private PharmacySide() {
    }

    /** The day of the invoice's intake, tomorrow, so that its reminder is due. */
    static String intakeDay() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + DAY));
    }

    static Account handOver(Backend backend) throws Exception {
        JSONObject invoice = backend.data.list("invoices").getJSONObject(0);
        invoice.getJSONArray("products").getJSONObject(0).getJSONArray("intakes").getJSONObject(0).put("date", intakeDay());
        backend.data.list("ssp_alerts").getJSONObject(0).put("dateProchainRenouvellement", System.currentTimeMillis() + 30 * DAY);
        // Its moment is later than now but in the day's last minute, as the reminder's query asks.
        Data.find(backend.data.list("accounts"), "uid", "U1001").getJSONArray("moments")
                .put(new JSONObject().put("moment_id", 6).put("time", "23:59"));
        Account account = AppHost.certifiedAccount(backend, "U1001", "1234");
        account.firstName = "Marie";
        account.lastName = "Martin";
        account.save();
        AppHost.sync().destroy();
        // The sync asks the pharmacy service for the details of her pharmacy; the tests look only
        // at what comes after.
        AppHost.waitFor(() -> backend.received.stream().anyMatch(request -> request.path.endsWith("whatsup2.php")));
        backend.received.clear();
        return Account.load(Account.class, account.getId());
    }
}
