/*
 * Replacement for the app's backend, written for this project: the API at R.string.apiEndpoint
 * and the pharmacy service at R.string.offimobileApiEndpoint (both under http://127.0.0.1:PORT),
 * the analytics site and the certificate enrolment URL it hands out. Plain HTTP; it answers only
 * the requests the app sends, from what it stored and from the files of data/ (see Data).
 */
package com.obnorio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    /** The port that res/values/strings.xml names in apiEndpoint and offimobileApiEndpoint. */
    public static final int PORT = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** One request: the path under the server, its query and form fields, and uploaded files. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            return params.get(name);
        }
    }

    /** An answer: its status, content type and body. */
    public static class Response {
        public final int status;
        public final String type;
        public final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(Object json) {
            return text(200, "application/json", json.toString());
        }

        /** A refusal, as the app reads it: {"error": {"label": ...}}. */
        public static Response error(String label) throws JSONException {
            return json(new JSONObject().put("error", new JSONObject().put("label", label)));
        }

        public static Response text(int status, String type, String body) {
            return new Response(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Response answer(Request request) throws Exception;
    }

    private static Backend running;

    public final Data data;
    /** Every request received, in order, so that a run can show what the app sent. */
    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();

    private Backend(Data data) {
        this.data = data;
        Splash.register(this);
        Invoices.register(this);
        Documents.register(this);
        Intakes.register(this);
        Sync.register(this);
        Pharmacies.register(this);
        Accounts.register(this);
    }

    /**
     * Starts the server once per process and returns this class loader's Backend; later calls give
     * the same one. Each Robolectric sandbox (one per graphics mode) loads its own Backend, so the
     * one HTTP server on PORT is kept in the system properties and answers through the Backend
     * whose start() was called last.
     */
    public static Backend start() throws IOException {
        synchronized (HttpServer.class) {
            HttpServer server = (HttpServer) System.getProperties().get(HttpServer.class.getName());
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.start();
                System.getProperties().put(HttpServer.class.getName(), server);
            }
            if (running == null) {
                running = new Backend(Data.load());
            }
            Object answering = System.getProperties().get(Backend.class.getName());
            if (answering != running) {
                if (answering != null) {
                    server.removeContext("/");
                }
                server.createContext("/", running::handle);
                System.getProperties().put(Backend.class.getName(), running);
            }
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend listening on " + BASE);
    }

    /** Answers requests for path, or for any file under it when path ends with "/". */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = read(exchange);
            synchronized (this) {
                received.add(request);
                Route route = routes.get(request.path);
                if (route == null && request.path.lastIndexOf('/') > 0) {
                    route = routes.get(request.path.substring(0, request.path.lastIndexOf('/') + 1));
                }
                // A path that the data lists under "unavailable" answers as a service that is down.
                if (Data.find(data.list("unavailable"), "path", request.path) != null) {
                    route = down -> Response.text(503, "text/plain", "Service unavailable");
                }
                response = route == null ? Response.text(404, "text/plain", "No such resource: " + request.path)
                        : route.answer(request);
            }
        } catch (Exception e) {
            response = Response.text(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
