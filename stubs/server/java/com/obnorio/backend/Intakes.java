/*
 * The replacement backend's intakes (see Backend): the taken flag that the app sends for one
 * intake, kept on that intake in the data's "invoices" (each invoice as the app reads it, its
 * products' "intakes" {"id", "date", "moment_id", "taken" "0" or "1"}). Plain HTTP carries no
 * client certificate, so the sender is matched to an account of "accounts" by uid and code_pin.
 */
package com.obnorio.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Intakes {

    static void register(Backend backend) {
        backend.route("/api/mpm/v3/intake", request -> {
            if (!known(backend.data.list("accounts"), request)) {
                return Backend.Response.text(403, "text/plain", "Unknown account or PIN code");
            }
            JSONArray invoices = backend.data.list("invoices");
            for (int i = 0; i < invoices.length(); i++) {
                JSONArray products = invoices.getJSONObject(i).optJSONArray("products");
                for (int j = 0; products != null && j < products.length(); j++) {
                    JSONArray intakes = products.getJSONObject(j).optJSONArray("intakes");
                    for (int k = 0; intakes != null && k < intakes.length(); k++) {
                        JSONObject intake = intakes.getJSONObject(k);
                        if (intake.optString("id").equals(request.get("intake_id"))) {
                            return Backend.Response.json(intake.put("taken", "1".equals(request.get("taken")) ? "1" : "0"));
                        }
                    }
                }
            }
            return Backend.Response.text(404, "text/plain", "No such intake: " + request.get("intake_id"));
        });
    }

    private static boolean known(JSONArray accounts, Backend.Request request) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.optString("uid").equals(request.get("uid")) && account.optString("code_pin").equals(request.get("code_pin"))) {
                return true;
            }
        }
        return false;
    }
}
