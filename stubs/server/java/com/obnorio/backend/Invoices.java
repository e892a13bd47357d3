/*
 * The replacement backend's invoices (see Backend): deleting an invoice, the adverse-effect form
 * of an invoice (the XML form the app posts is stored, then answered back as it was sent) and the
 * advice page of a dispensed product.
 *
 * Data keys: "invoices" (each invoice as the app reads it, with the association_id of the account
 * it belongs to; a deleted one is kept with del "1" so that the next hand-over tells the app),
 * "ssp_alerts" (renewal alerts as the app reads them, on an invoice by its id, next renewal date
 * in Unix milliseconds), "prescription_advices" (product_id, title and advice of the products that
 * have an advice page) and "forms" (what set_form stored: facture_id, uid_form, version_form, uid,
 * xml). A request is matched to its account ("accounts": uid, code_pin, association_id) by uid
 * and code_pin, as plain HTTP carries no client certificate.
 */
package com.obnorio.backend;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Invoices {

    static void register(Backend backend) {
        Data data = backend.data;
        backend.route("/api/mpm/v3/invoice_delete", request -> {
            JSONObject invoice = ownInvoice(data, request, request.get("invoice_id"));
            if (invoice == null) {
                return Backend.Response.error("Unknown invoice");
            }
            invoice.put("del", "1").put("updated", System.currentTimeMillis() / 1000);
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/mpm/v3/get_form", request -> {
            if (ownInvoice(data, request, request.get("facture_id")) == null) {
                return Backend.Response.error("Unknown invoice");
            }
            JSONObject form = form(data, request);
            return Backend.Response.text(200, "text/xml", form != null ? form.getString("xml")
                    : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Form key=\"" + request.get("uid_form") + "\"/>");
        });
        backend.route("/api/mpm/v3/set_form", request -> {
            byte[] xml = request.files.get("form");
            if (ownInvoice(data, request, request.get("facture_id")) == null || xml == null) {
                return Backend.Response.error("Unknown invoice or no form");
            }
            JSONObject form = form(data, request);
            if (form == null) {
                form = new JSONObject().put("facture_id", request.get("facture_id")).put("uid_form", request.get("uid_form"))
                        .put("version_form", request.get("version_form"));
                data.list("forms").put(form);
            }
            form.put("uid", request.get("uid")).put("xml", new String(xml, StandardCharsets.UTF_8));
            return Backend.Response.json(new JSONObject());
        });
        backend.route("/api/prescription_advice.php", request -> {
            JSONObject advice = Data.find(data.list("prescription_advices"), "product_id", request.get("product_id"));
            if (advice == null) {
                return Backend.Response.text(404, "text/html", "<html><body><p>No advice for this product.</p></body></html>");
            }
            return Backend.Response.text(200, "text/html", "<html><head><title>" + advice.getString("title")
                    + "</title></head><body><h1>" + advice.getString("title") + "</h1><p>" + advice.getString("advice")
                    + "</p></body></html>");
        });
    }

    /** The invoice with that id, when it belongs to the account that the uid and code_pin name. */
    private static JSONObject ownInvoice(Data data, Backend.Request request, String invoiceId) throws JSONException {
        JSONObject account = data.account(request);
        if (account == null) {
            return null;
        }
        JSONObject invoice = Data.find(data.list("invoices"), "id", invoiceId);
        return invoice != null && "0".equals(invoice.optString("del"))
                && invoice.optString("association_id").equals(account.optString("association_id")) ? invoice : null;
    }

    private static JSONObject form(Data data, Backend.Request request) throws JSONException {
        JSONArray forms = data.list("forms");
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.getJSONObject(i);
            if (form.getString("facture_id").equals(request.get("facture_id")) && form.getString("uid_form").equals(request.get("uid_form"))
                    && form.getString("version_form").equals(request.get("version_form"))) {
                return form;
            }
        }
        return null;
    }

}
