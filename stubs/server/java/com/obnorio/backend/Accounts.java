/*
 * The replacement backend's accounts (see Backend): certifying a person's account on a device with
 * a pharmacy's 7-digit code, PIN and birth date (its certificate is enrolled at CertificateAuthority,
 * the pharmacies' details come from whatsup2.php, see Documents); the older 6-digit association;
 * migration of an older account; PIN check, change and reminder; contact update; deletion; codes for
 * a new device; moment times.
 *
 * Data keys: "accounts" (as Documents keeps them: uid, association_id, code_pin, the person's
 * firstname, lastname, gender, dob "dd/MM/yyyy", email, phone_number, pharmacies = CIPs; here also
 * "persons" when one account covers several persons, "moments", and what the app sent: "migrated"),
 * "codes" (7-digit codes: code, uid, optional pharmacy CIP), "offimobile_codes" (6-digit codes: code,
 * pharmacy CIP) and "offimobile_associations" (what the older flow made), "mails" (what would be
 * e-mailed) and "invoices" (see Invoices: each with the association_id it belongs to). An account
 * whose code_pin is empty takes the first PIN sent with its code. Plain HTTP carries no client
 * certificate, so a request is matched to its account by uid and code_pin, or by code_pin alone
 * where the app sends nothing else.
 */
package com.obnorio.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {
    private static final String[] PERSON = {"firstname", "lastname", "gender", "dob", "email", "phone_number"};
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend backend) {
        Data data = backend.data;
        backend.route("/api/public/mpm/v3/associate_pharmacy", request -> {
            JSONObject code = Data.find(data.list("codes"), "code", request.get("code"));
            JSONObject account = code == null ? null : Data.find(data.list("accounts"), "uid", code.getString("uid"));
            if (account == null || !unlock(account, request)) {
                return Backend.Response.error("Unknown code, or wrong birth date or PIN code");
            }
            if (code.has("pharmacy")) {
                link(account, code.getString("pharmacy"));
            }
            return Backend.Response.json(association(data, account));
        });
        backend.route("/api/public/mpm/v3/retrieve_association", request -> {
            JSONObject account = Data.find(data.list("accounts"), "email", request.get("unique_id"));
            if (account == null || !unlock(account, request)) {
                return Backend.Response.error("Unknown e-mail, or wrong birth date or PIN code");
            }
            for (String id : String.valueOf(request.get("ids_offimobile")).split(",")) {
                JSONObject older = Data.find(data.list("offimobile_associations"), "association_id", id);
                if (older != null) {
                    link(account, older.getString("pharmacy"));
                }
            }
            byte[] prescriptions = request.files.get("ids_photo_ordo");
            account.put("migrated", new JSONObject().put("offimobile", request.get("ids_offimobile"))
                    .put("advices", request.get("ids_photo_conseil"))
                    .put("prescriptions", prescriptions == null ? "" : new String(prescriptions, "UTF-8")));
            return Backend.Response.json(association(data, account));
        });
        backend.route("/offimobile/public/mpm/v3/associate_pharmacy", request -> {
            JSONObject code = Data.find(data.list("offimobile_codes"), "code", request.get("code"));
            if (code == null) {
                return Backend.Response.error("Unknown code");
            }
            JSONArray associations = data.list("offimobile_associations");
            String id = String.valueOf(7001 + associations.length());
            associations.put(new JSONObject().put("association_id", id).put("pharmacy", code.getString("pharmacy"))
                    .put("age", request.get("age")).put("gender", request.get("gender")).put("dob", request.get("dob")));
            return Backend.Response.json(new JSONObject().put("association_id", id)
                    .put("pharmacy", Data.find(data.list("pharmacies"), "CIP", code.getString("pharmacy")))
                    .put("invoices", data.invoices(id)));
        });
        backend.route("/api/mpm/v3/check_pin", request -> pinAccount(data, request) == null
                ? Backend.Response.error("Wrong PIN code") : Backend.Response.json(new JSONObject()));
        backend.route("/api/mpm/v3/change_pin", request -> {
            JSONObject account = pinAccount(data, request);
            if (account == null) {
                return Backend.Response.error("Wrong PIN code");
            }
            account.put("code_pin", request.get("new_pin"));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/update_contact", request -> {
            JSONObject account = pinAccount(data, request);
            if (account == null) {
                return Backend.Response.error("Wrong PIN code");
            }
            account.put("email", request.get("mail")).put("phone_number", request.get("phone"))
                    .put("updated", System.currentTimeMillis() / 1000);
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/account_delete", request -> {
            JSONArray accounts = data.list("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.optString("uid").equals(request.get("uid")) && account.optString("code_pin").equals(request.get("code_pin"))) {
                    accounts.remove(i);
                    return Backend.Response.json(new JSONObject());
                }
            }
            return Backend.Response.error("Unknown account");
        });
        backend.route("/api/public/mpm/v3/retrieve_pin", request -> {
            JSONObject account = Data.find(data.list("accounts"), "email", request.get("unique_id"));
            if (account == null || !bornOn(account, request.get("dob"))) {
                return Backend.Response.error("Unknown e-mail or birth date");
            }
            data.list("mails").put(new JSONObject().put("to", account.getString("email")).put("code_pin", account.getString("code_pin")));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/public/mpm/v3/send_token", request -> {
            JSONObject account = Data.find(data.list("accounts"), "email", request.get("unique_id"));
            if (account == null || !bornOn(account, request.get("dob")) || !account.getString("code_pin").equals(request.get("code_pin"))) {
                return Backend.Response.error("Unknown e-mail, or wrong birth date or PIN code");
            }
            data.list("mails").put(new JSONObject().put("to", account.getString("email")).put("code", newCode(data, account)));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/get_activation_token", request -> {
            JSONObject account = pinAccount(data, request);
            return account == null ? Backend.Response.error("Wrong PIN code")
                    : Backend.Response.json(new JSONObject().put("activation_code", newCode(data, account)));
        });
        backend.route("/api/mpm/v3/moment", request -> {
            JSONObject account = data.account(request);
            if (account == null) {
                return Backend.Response.error("Unknown account");
            }
            int momentId = Integer.parseInt(request.get("moment_id"));
            JSONObject moment = Data.find(list(account, "moments"), "moment_id", request.get("moment_id"));
            if (moment == null) {
                moment = new JSONObject().put("moment_id", momentId);
                account.getJSONArray("moments").put(moment);
            }
            moment.put("time", request.get("time"));
            JSONArray intakes = new JSONArray();
            for (String associationId : new LinkedHashSet<>(Arrays.asList(String.valueOf(request.get("associations")).split(",")))) {
                for (JSONObject intake : Data.intakes(data.invoices(associationId))) {
                    if (intake.getInt("moment_id") == momentId) {
                        intakes.put(intake);
                    }
                }
            }
            return Backend.Response.json(new JSONObject().put("intakes", intakes));
        });
    }

    /** The reply that certifies the account's persons on a device: who they are, their certificate
     * enrolment, pharmacies, moments and invoices. */
    private static JSONObject association(Data data, JSONObject account) throws Exception {
        JSONArray pharmacies = new JSONArray();
        JSONArray cips = list(account, "pharmacies");
        for (int i = 0; i < cips.length(); i++) {
            JSONObject pharmacy = Data.find(data.list("pharmacies"), "CIP", cips.getString(i));
            pharmacies.put(new JSONObject().put("id", pharmacy.getString("id"))
                    .put("lsoInstalled", pharmacy.getInt("lsoInstalled")).put("CIP", pharmacy.getString("CIP")));
        }
        return new JSONObject()
                .put("certificateInfos", CertificateAuthority.enrolment(account))
                .put("persons", persons(account))
                .put("code_pin", account.getString("code_pin"))
                .put("association_id", account.getString("association_id"))
                .put("uid", account.getString("uid"))
                .put("pharmacies", pharmacies)
                .put("moments", list(account, "moments"))
                .put("invoices", data.invoices(account.getString("association_id")));
    }

    /** The persons the account covers, or the one its own fields describe. */
    static JSONArray persons(JSONObject account) throws Exception {
        return account.has("persons") ? account.getJSONArray("persons") : new JSONArray().put(new JSONObject(account, PERSON));
    }

    /** Birth date and PIN match; an account whose PIN was never chosen takes the one sent. */
    private static boolean unlock(JSONObject account, Backend.Request request) throws Exception {
        if (!bornOn(account, request.get("dob"))) {
            return false;
        }
        if (account.getString("code_pin").isEmpty()) {
            account.put("code_pin", request.get("code_pin"));
        }
        return account.getString("code_pin").equals(request.get("code_pin"));
    }

    /** Whether the account's dob (dd/MM/yyyy) is the day the app sent (yyyy-MM-dd). */
    private static boolean bornOn(JSONObject account, String day) throws Exception {
        return day != null && new SimpleDateFormat("dd/MM/yyyy").parse(account.getString("dob"))
                .equals(new SimpleDateFormat("yyyy-MM-dd").parse(day));
    }

    private static void link(JSONObject account, String cip) throws Exception {
        JSONArray cips = list(account, "pharmacies");
        for (int i = 0; i < cips.length(); i++) {
            if (cips.getString(i).equals(cip)) {
                return;
            }
        }
        cips.put(cip);
    }

    private static JSONObject pinAccount(Data data, Backend.Request request) throws Exception {
        return request.get("code_pin") == null ? null : Data.find(data.list("accounts"), "code_pin", request.get("code_pin"));
    }

    /** A new 7-digit code that certifies another device of the account. */
    private static String newCode(Data data, JSONObject account) throws Exception {
        String code;
        do {
            code = String.valueOf(1000000 + RANDOM.nextInt(9000000));
        } while (Data.find(data.list("codes"), "code", code) != null);
        data.list("codes").put(new JSONObject().put("code", code).put("uid", account.getString("uid")));
        return code;
    }

    private static JSONArray list(JSONObject record, String name) throws Exception {
        if (!record.has(name)) {
            record.put(name, new JSONArray());
        }
        return record.getJSONArray(name);
    }

}
