/*
 * The replacement backend's prescriptions and advice requests (see Backend): the first association
 * of an account that has no certificate yet (with its enrolment, see CertificateAuthority), the
 * pharmacy service's details (offimobile whatsup2.php, from data/pharmacies.json), the app's upload
 * (mpm/v3/transordo: type o a prescription, r an advice request, each with its photo), read marks
 * and deletes. The pharmacy's software sends a pharmacist's reply to /lso/reply. Requests are kept
 * in the data tree under "prescriptions" and "advices" in the form the sync hands them over, the
 * accounts under "accounts".
 */
package com.obnorio.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class Documents {
    private static final String[] LISTS = {"prescriptions", "advices"};
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend backend) {
        Data data = backend.data;
        CertificateAuthority.register(backend);
        backend.route("/api/public/mpm/v3/associate_pharmacy_uncertified", request -> associate(data, request));
        backend.route("/offimobile/whatsup2.php", request -> {
            JSONArray found = new JSONArray();
            for (String cip : request.get("pharmacy_cips").split(",")) {
                JSONObject pharmacy = Data.find(data.list("pharmacies"), "CIP", cip.replace("'", "").trim());
                if (pharmacy != null) {
                    found.put(new JSONObject(pharmacy.toString()).put("codecip", pharmacy.getString("CIP")));
                }
            }
            return Backend.Response.json(new JSONObject().put("pharmacies", found));
        });
        backend.route("/api/mpm/v3/transordo", request -> send(data, request));
        backend.route("/api/mpm/v3/read", request -> {
            JSONObject document = owned(data, request.get("id"), request.get("code_pin"));
            if (document == null) {
                return Backend.Response.error("No such request");
            }
            document.put("read", true);
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/advice_delete", request -> {
            JSONObject document = owned(data, request.get("request_id"), request.get("code_pin"));
            if (document == null) {
                return Backend.Response.error("No such request");
            }
            for (String name : LISTS) {
                JSONArray list = data.list(name);
                for (int i = list.length() - 1; i >= 0; i--) {
                    if (list.getJSONObject(i) == document) {
                        list.remove(i);
                    }
                }
            }
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/lso/reply", request -> {
            JSONObject document = document(data, request.get("id"));
            String status = request.get("statusCode");
            if (document == null || !document.getJSONObject("pharmacy").getString("CIP").equals(request.get("codecip"))
                    || !("1".equals(status) || "2".equals(status))) {
                return Backend.Response.error("No such request for this pharmacy, or a status other than 1 (accepted) or 2 (denied)");
            }
            document.put("statusCode", Integer.parseInt(status)).put("reply", new JSONObject()
                    .put("message", request.get("message")).put("date", System.currentTimeMillis()));
            return Backend.Response.json(new JSONObject());
        });
    }

    /** A new account for the person the app describes, associated with the chosen pharmacy. */
    private static Backend.Response associate(Data data, Backend.Request request) throws Exception {
        JSONObject pharmacy = Data.find(data.list("pharmacies"), "CIP", request.get("codecip"));
        if (pharmacy == null) {
            return new Backend.Response(400, "application/json", Backend.Response.error("Unknown pharmacy").body);
        }
        String dob = request.get("dob") == null ? ""
                : new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(request.get("dob")));
        JSONObject person = new JSONObject().put("firstname", request.get("first_name")).put("lastname", request.get("name"))
                .put("gender", request.get("sex")).put("dob", dob).put("email", request.get("email"))
                .put("phone_number", request.get("phone"));
        JSONArray accounts = data.list("accounts");
        JSONObject account = new JSONObject(person.toString()).put("uid", UUID.randomUUID().toString())
                .put("code_pin", String.format("%04d", RANDOM.nextInt(10000)))
                .put("association_id", String.valueOf(accounts.length() + 1))
                .put("pharmacies", new JSONArray().put(pharmacy.getString("CIP")));
        accounts.put(account);
        return Backend.Response.json(new JSONObject()
                .put("certificateInfos", CertificateAuthority.enrolment(account))
                .put("persons", new JSONArray().put(person))
                .put("code_pin", account.getString("code_pin"))
                .put("association_id", account.getString("association_id"))
                .put("uid", account.getString("uid"))
                .put("pharmacies", new JSONArray().put(new JSONObject().put("id", pharmacy.getString("id"))
                        .put("lsoInstalled", pharmacy.getInt("lsoInstalled")).put("CIP", pharmacy.getString("CIP")))));
    }

    /** Keeps a prescription (type o, with its photo) or an advice request (type r) for the pharmacy
     * it names, when that pharmacy takes it. */
    private static Backend.Response send(Data data, Backend.Request request) throws Exception {
        JSONObject account = data.account(request);
        JSONObject pharmacy = Data.find(data.list("pharmacies"), "CIP", request.get("codecip"));
        String type = request.get("type");
        byte[] picture = request.files.get("picture");
        int permission = "o".equals(type) ? 1 : "r".equals(type) ? 2 : 0;
        if (account == null) {
            return Backend.Response.error("Unknown account or PIN code");
        }
        if (permission == 0 || permission == 1 && picture == null) {
            return Backend.Response.error("A prescription needs its photo");
        }
        if (pharmacy == null || "0".equals(pharmacy.getString("prescription")) || (pharmacy.getInt("permissions") & permission) == 0) {
            return Backend.Response.error("This pharmacy does not take such requests");
        }
        int id = 1;
        for (String name : LISTS) {
            for (int i = 0; i < data.list(name).length(); i++) {
                id = Math.max(id, data.list(name).getJSONObject(i).getInt("id") + 1);
            }
        }
        JSONObject document = new JSONObject().put("id", id).put("uid", account.getString("uid")).put("statusCode", 3)
                .put("message", request.get("message")).put("date", System.currentTimeMillis() / 1000).put("read", false)
                .put("pharmacy", new JSONObject().put("CIP", pharmacy.getString("CIP")).put("name", pharmacy.getString("name")));
        if (picture != null) {
            document.put("picture", Base64.getEncoder().encodeToString(picture));
        }
        data.list(LISTS[permission - 1]).put(document);
        return Backend.Response.json(new JSONObject().put("ordo", new JSONObject().put("id", String.valueOf(id))));
    }

    /** The request of that id, when it belongs to the account of that PIN code. */
    private static JSONObject owned(Data data, String id, String codePin) throws Exception {
        JSONObject document = document(data, id);
        JSONObject account = document == null ? null : Data.find(data.list("accounts"), "uid", document.getString("uid"));
        return account != null && account.getString("code_pin").equals(codePin) ? document : null;
    }

    private static JSONObject document(Data data, String id) throws Exception {
        for (String name : LISTS) {
            JSONObject document = Data.find(data.list(name), "id", id);
            if (document != null) {
                return document;
            }
        }
        return null;
    }

}
