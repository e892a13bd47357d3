/*
 * The replacement backend's start-up pages (see Backend): the splash offer, its image, the about
 * page and the analytics hits.
 */
package com.obnorio.backend;

import org.json.JSONObject;

class Splash {

    static void register(Backend backend) {
        backend.route("/api/infomobile.php", request -> {
            JSONObject splash = backend.data.root.getJSONObject("splash");
            return Backend.Response.json(new JSONObject()
                    .put("length", splash.getString("length"))
                    .put("image", Backend.BASE + "/api/images/" + splash.getString("image"))
                    .put("url", splash.getString("url")));
        });
        backend.route("/api/images/", request ->
                new Backend.Response(200, "image/png", backend.data.file(request.path.substring("/api/images/".length()))));
        backend.route("/api/about.php", request -> Backend.Response.text(200, "text/html",
                "<html><body><h1>" + backend.data.root.getJSONObject("about").getString(
                        "fr".equals(request.get("language")) ? "fr" : "en") + "</h1></body></html>"));
        backend.route("/matomo.php", request -> new Backend.Response(204, "text/plain", new byte[0]));
    }
}
