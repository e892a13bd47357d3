/*
 * The replacement backend's data (see Backend): the files of data/ as it starts (pharmacies,
 * invoices, replies, the splash offer), each a JSON object whose keys join one tree, then
 * everything the app sends, kept in the same tree.
 */
package com.obnorio.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {
    /** The folder of data/ and of the files the data names; -Dbackend.dir sets another. */
    public static final Path DIR = Paths.get(System.getProperty("backend.dir", "stubs/server"));

    public JSONObject root;

    static Data load() throws IOException {
        Data data = new Data();
        data.reset();
        return data;
    }

    /** Forgets what the app sent and starts again from the files of data/. */
    public synchronized void reset() throws IOException {
        root = new JSONObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(DIR.resolve("data"), "*.json")) {
            for (Path file : files) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    root.put(key, part.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The array stored under name, made empty the first time it is asked for. */
    public JSONArray list(String name) {
        JSONArray array = root.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            try {
                root.put(name, array);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }

    /** The first record of the array whose key has that value, or null. */
    public static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** The account that the request's uid and code_pin name, or null. */
    public JSONObject account(Backend.Request request) throws JSONException {
        JSONObject account = find(list("accounts"), "uid", request.get("uid"));
        return account != null && account.optString("code_pin").equals(request.get("code_pin")) ? account : null;
    }

    /** The invoices of an association (see Invoices). */
    public JSONArray invoices(String associationId) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray invoices = list("invoices");
        for (int i = 0; i < invoices.length(); i++) {
            if (invoices.getJSONObject(i).optString("association_id").equals(associationId)) {
                found.put(invoices.getJSONObject(i));
            }
        }
        return found;
    }

    /** Every intake of the products of these invoices. */
    public static List<JSONObject> intakes(JSONArray invoices) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < invoices.length(); i++) {
            JSONArray products = invoices.getJSONObject(i).optJSONArray("products");
            for (int j = 0; products != null && j < products.length(); j++) {
                JSONArray intakes = products.getJSONObject(j).optJSONArray("intakes");
                for (int k = 0; intakes != null && k < intakes.length(); k++) {
                    found.add(intakes.getJSONObject(k));
                }
            }
        }
        return found;
    }

    public byte[] file(String name) throws IOException {
        return Files.readAllBytes(DIR.resolve(name));
    }
}
