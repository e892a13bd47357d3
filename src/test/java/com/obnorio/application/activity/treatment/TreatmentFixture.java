package com.obnorio.application.activity.treatment;

import com.obnorio.application.AppHost;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Invoice;
import com.obnorio.backend.Backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Input of the treatment tests: Ada Lovelace, certified on this device, with one prescription
 * (invoice 7001, product Doliprane) whose two intakes fall on two dates, stored as a sync stores
 * it. Her first moment is at midnight, her sixth at 22:00.
 */
public final class TreatmentFixture {

    private TreatmentFixture() {
    }

    /** The day offset days from today, as "yyyy/MM/dd". */
    public static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
    }

    /** The invoice as the server sends it: intake 9001 on day(first) at moment 1 (taken), 9002 on
     * day(second) at moment 6. */
    public static JSONObject invoice(int first, int second) throws Exception {
        return new JSONObject().put("id", "7001").put("del", "0").put("date", "2026-01-10").put("with_intake", 1)
                .put("pharmacy", new JSONObject().put("name", "Pharmacie du Centre"))
                .put("products", new JSONArray().put(new JSONObject().put("id", "51").put("del", "0")
                        .put("designation", "Doliprane 1000").put("quantity", "1 tablet").put("comment", "With water")
                        .put("administration", "2")
                        .put("intakes", new JSONArray()
                                .put(new JSONObject().put("id", "9001").put("date", day(first)).put("moment_id", 1).put("taken", "1"))
                                .put(new JSONObject().put("id", "9002").put("date", day(second)).put("moment_id", 6).put("taken", "0")))));
    }

    public static Account ada(int first, int second) throws Exception {
        Account account = AppHost.certifiedAccount(Backend.start(), "U42", "1234");
        account.firstName = "Ada";
        account.lastName = "Lovelace";
        account.moment1.time = "00:00";
        account.moment1.save();
        account.save();
        Invoice.saveAllFromJson(RuntimeEnvironment.getApplication(), account, new JSONArray().put(invoice(first, second)));
        return account;
    }

    /** The server knows Ada and holds her invoice. */
    public static void onServer(Backend backend, int first, int second) throws Exception {
        backend.data.list("accounts").put(new JSONObject().put("uid", "U42").put("code_pin", "1234"));
        backend.data.list("invoices").put(invoice(first, second));
    }
}
