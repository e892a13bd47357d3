/*
 * The replacement backend's sync (see Backend): mpm/v3/whatsup hands the account that uid and
 * code_pin name what changed since its lastupdate (Unix seconds): its persons (once a contact
 * update stamped its "updated"), its requests with their replies (see Documents), its invoices (see Invoices; their
 * "updated", 0 when unset), and, as they stand, its pharmacies, moments, advice pages and renewal
 * alerts; and a new enrolment (certificateInfos, see CertificateAuthority) once its certificate is
 * in its last 30 days; and a reset when its record asks for one. The intakes the app ticked
 * offline (unpostedIntakes "id-1,id-0") are stored first (see Intakes).
 */
package com.obnorio.backend;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Sync {
    private static final long RENEWAL_SECONDS = 30L * 24 * 3600;

    static void register(Backend backend) {
        Data data = backend.data;
        backend.route("/api/mpm/v3/whatsup", request -> {
            JSONObject account = data.account(request);
            if (account == null) {
                return Backend.Response.text(403, "text/plain", "Unknown account or PIN code");
            }
            long since = Long.parseLong(request.get("lastupdate"));
            long now = System.currentTimeMillis() / 1000;
            if (request.get("unpostedIntakes") != null) {
                for (String intake : request.get("unpostedIntakes").split(",")) {
                    Intakes.take(data, intake.substring(0, intake.lastIndexOf('-')), intake.substring(intake.lastIndexOf('-') + 1));
                }
            }
            JSONArray invoices = data.invoices(account.getString("association_id"));
            Set<String> invoiceIds = new HashSet<>();
            Set<String> productIds = new HashSet<>();
            JSONArray changedInvoices = new JSONArray();
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                invoiceIds.add(invoice.getString("id"));
                JSONArray products = invoice.optJSONArray("products");
                for (int j = 0; products != null && j < products.length(); j++) {
                    productIds.add(products.getJSONObject(j).getString("id"));
                }
                if (invoice.optLong("updated") >= since) {
                    changedInvoices.put(invoice);
                }
            }
            JSONArray pharmacies = new JSONArray();
            JSONArray cips = account.optJSONArray("pharmacies");
            for (int i = 0; cips != null && i < cips.length(); i++) {
                pharmacies.put(Data.find(data.list("pharmacies"), "CIP", cips.getString(i)));
            }
            JSONArray persons = new JSONArray();
            if (account.has("updated") && account.getLong("updated") >= since) {
                JSONArray all = Accounts.persons(account);
                for (int i = 0; i < all.length(); i++) {
                    persons.put(new JSONObject(all.getJSONObject(i).toString()).put("association_id", account.getString("association_id")));
                }
            }
            boolean due = account.has("certificate_expires") && account.getLong("certificate_expires") - now < RENEWAL_SECONDS;
            return Backend.Response.json(new JSONObject()
                    .put("certificateInfos", due ? CertificateAuthority.enrolment(account) : new JSONObject())
                    .put("persons", persons)
                    .put("prescriptions", documents(data.list("prescriptions"), account, since))
                    .put("advices", documents(data.list("advices"), account, since))
                    .put("pharmacies", pharmacies)
                    .put("invoices", changedInvoices)
                    .put("moments", account.optJSONArray("moments") == null ? new JSONArray() : account.getJSONArray("moments"))
                    .put("prescriptionAdvices", among(data.list("prescription_advices"), "product_id", productIds, true))
                    .put("bretignyAlertesSSP", new JSONObject().put("bretignyAlerteSSP",
                            among(data.list("ssp_alerts"), "invoiceId", invoiceIds, false)))
                    .putOpt("reset", account.opt("reset")));
        });
    }

    /** The account's requests sent or answered since then, without their photos. */
    private static JSONArray documents(JSONArray list, JSONObject account, long since) throws JSONException {
        JSONArray changed = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject document = list.getJSONObject(i);
            JSONObject reply = document.optJSONObject("reply");
            long updated = Math.max(document.getLong("date"), reply == null ? 0 : reply.getLong("date") / 1000);
            if (document.getString("uid").equals(account.getString("uid")) && updated >= since) {
                JSONObject copy = new JSONObject(document.toString());
                copy.remove("picture");
                changed.put(copy);
            }
        }
        return changed;
    }

    /** The records whose key is one of the values: the values themselves, or the whole records. */
    private static JSONArray among(JSONArray records, String key, Set<String> values, boolean keysOnly) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            if (values.contains(records.getJSONObject(i).optString(key))) {
                found.put(keysOnly ? records.getJSONObject(i).getString(key) : records.getJSONObject(i));
            }
        }
        return found;
    }
}
