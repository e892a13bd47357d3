/*
 * The replacement backend's intakes (see Backend): the taken flag that the app sends for one
 * intake, kept on that intake in the data's "invoices" (each invoice as the app reads it, its
 * products' "intakes" {"id", "date", "moment_id", "taken" "0" or "1"}). Plain HTTP carries no
 * client certificate, so the sender is matched to an account of "accounts" by uid and code_pin.
 */
package com.obnorio.backend;

import org.json.JSONException;
import org.json.JSONObject;

class Intakes {

    static void register(Backend backend) {
        backend.route("/api/mpm/v3/intake", request -> {
            if (backend.data.account(request) == null) {
                return Backend.Response.text(403, "text/plain", "Unknown account or PIN code");
            }
            JSONObject intake = take(backend.data, request.get("intake_id"), request.get("taken"));
            return intake == null ? Backend.Response.text(404, "text/plain", "No such intake: " + request.get("intake_id"))
                    : Backend.Response.json(intake);
        });
    }

    /** Stores the taken flag ("1", anything else is "0") on the intake of that id; null when none has it. */
    static JSONObject take(Data data, String id, String taken) throws JSONException {
        for (JSONObject intake : Data.intakes(data.list("invoices"))) {
            if (intake.optString("id").equals(id)) {
                return intake.put("taken", "1".equals(taken) ? "1" : "0");
            }
        }
        return null;
    }
}
