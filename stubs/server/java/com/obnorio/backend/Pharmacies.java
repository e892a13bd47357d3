/*
 * The replacement backend's pharmacy search (see Backend): the nearby list, the map's clusters
 * and pointers, the advanced search and its settings, and the on-duty pharmacies of a town, all
 * worked out from data/pharmacies.json and data/resogardes.json by the request's position,
 * bounds and filters.
 */
package com.obnorio.backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Pharmacies {
    /** The side, in dp of the map's view, of the squares whose pharmacies join in one cluster. */
    private static final double CLUSTER_DP = 64;
    /** How far from a searched place, or from the device, pharmacies and towns are looked for. */
    private static final double RADIUS_KM = 20;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static void register(Backend backend) {
        backend.route("/offimobile/pharmacy_list.php", request -> Backend.Response.json(list(backend, request, false)));
        backend.route("/offimobile/pharmacy_map.php", request -> Backend.Response.json(map(backend, request, false)));
        backend.route("/offimobile/pharmacy_advanced_search.php", request -> Backend.Response.json(
                "map".equals(request.get("mode")) ? map(backend, request, true) : list(backend, request, true)));
        backend.route("/api/pharmacy_advanced_search_settings.php", request -> Backend.Response.json(settings(backend)));
        backend.route("/offimobile/resogardes/recup.php", request -> Backend.Response.json(onDuty(backend, request)));
        backend.route("/api/resogardes/recup.php", request -> Backend.Response.json(townChoices(backend, request)));
    }

    /**
     * The matching pharmacies nearest the position first, at most "limit"; an advanced search
     * around a position keeps those within RADIUS_KM of it.
     */
    private static JSONArray list(Backend backend, Backend.Request request, boolean advanced) throws JSONException {
        double[] position = position(request, "lat", "long");
        List<JSONObject> found = matching(backend, request);
        if (position != null) {
            found.removeIf(pharmacy -> advanced && distanceKm(position, where(pharmacy)) > RADIUS_KM);
            found.sort(Comparator.comparingDouble(pharmacy -> distanceKm(position, where(pharmacy))));
        }
        int limit = request.get("limit") == null ? 20 : Integer.parseInt(request.get("limit"));
        return new JSONArray(found.subList(0, Math.min(limit, found.size())));
    }

    /**
     * The matching pharmacies within the bounds: those alone in their square of the map's view are
     * pointers, the others are counted in one cluster per square at their mean place. The first
     * advanced search after the form sends its place without a zoom: the pharmacies within
     * RADIUS_KM of it are all pointers, and the app fits its camera to them.
     */
    private static JSONObject map(Backend backend, Backend.Request request, boolean advanced) throws JSONException {
        JSONArray clusters = new JSONArray();
        JSONArray pointers = new JSONArray();
        double[] place = position(request, "lat", "long");
        if (advanced && request.get("zoom") == null && place != null) {
            for (JSONObject pharmacy : matching(backend, request)) {
                if (distanceKm(place, where(pharmacy)) <= RADIUS_KM) {
                    pointers.put(pharmacy);
                }
            }
            return new JSONObject().put("clusters", clusters).put("pointers", pointers);
        }
        double[] northeast = position(request, "lat_ne", "long_ne");
        double[] southwest = position(request, "lat_sw", "long_sw");
        double columns = Double.parseDouble(request.get("width")) / CLUSTER_DP;
        double rows = Double.parseDouble(request.get("height")) / CLUSTER_DP;
        Map<String, List<JSONObject>> squares = new LinkedHashMap<>();
        for (JSONObject pharmacy : matching(backend, request)) {
            double[] at = where(pharmacy);
            double x = (at[1] - southwest[1]) / (northeast[1] - southwest[1]);
            double y = (northeast[0] - at[0]) / (northeast[0] - southwest[0]);
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                squares.computeIfAbsent((int) (x * columns) + "," + (int) (y * rows), square -> new ArrayList<>()).add(pharmacy);
            }
        }
        for (List<JSONObject> square : squares.values()) {
            if (square.size() == 1) {
                pointers.put(square.get(0));
                continue;
            }
            double latitude = 0;
            double longitude = 0;
            for (JSONObject pharmacy : square) {
                latitude += where(pharmacy)[0] / square.size();
                longitude += where(pharmacy)[1] / square.size();
            }
            clusters.put(new JSONObject().put("nb_pharmacies", String.valueOf(square.size()))
                    .put("lat", latitude).put("long", longitude));
        }
        return new JSONObject().put("clusters", clusters).put("pointers", pointers);
    }

    /**
     * The choices of the advanced search, each first with its "any" entry: the opening hours it
     * knows, and the services, specialities and languages the pharmacies name.
     */
    private static JSONObject settings(Backend backend) throws JSONException {
        JSONArray schedules = new JSONArray()
                .put(option("0", "Any opening hours"))
                .put(option("now", "Open now"))
                .put(option("saturday", "Open on Saturday"))
                .put(option("sunday", "Open on Sunday"));
        return new JSONObject().put("schedules", schedules)
                .put("services", named(backend, "services", "Any service"))
                .put("specialities", named(backend, "specialities", "Any speciality"))
                .put("languages", named(backend, "languages", "Any language"));
    }

    private static JSONArray named(Backend backend, String field, String any) throws JSONException {
        TreeSet<String> values = new TreeSet<>();
        JSONArray pharmacies = backend.data.list("pharmacies");
        for (int i = 0; i < pharmacies.length(); i++) {
            JSONArray names = pharmacies.getJSONObject(i).getJSONArray(field);
            for (int j = 0; j < names.length(); j++) {
                if (!names.getString(j).isEmpty()) {
                    values.add(names.getString(j));
                }
            }
        }
        JSONArray options = new JSONArray().put(option("0", any));
        for (String value : values) {
            options.put(option(value, value));
        }
        return options;
    }

    private static JSONObject option(String id, String label) throws JSONException {
        return new JSONObject().put("id", id).put("label", label);
    }

    /**
     * The pharmacies that pass every filter the request names: favourites (their ids), open now,
     * taking prescriptions, and the advanced search's opening hours, service, speciality and
     * language ("0" is any).
     */
    private static List<JSONObject> matching(Backend backend, Backend.Request request) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray pharmacies = backend.data.list("pharmacies");
        for (int i = 0; i < pharmacies.length(); i++) {
            JSONObject pharmacy = pharmacies.getJSONObject(i);
            boolean open = pharmacy.getJSONObject("status").getInt("code") == 1;
            String schedule = chosen(request, "schedule");
            if ((request.get("filter_favorite") == null
                    || Arrays.asList(request.get("filter_favorite").split(",")).contains(pharmacy.getString("id")))
                    && (request.get("filter_open") == null || open)
                    && (request.get("filter_prescription") == null || "1".equals(pharmacy.getString("prescription")))
                    && (schedule == null || ("now".equals(schedule) ? open
                            : !pharmacy.getJSONObject("schedule").optString(schedule).isEmpty()))
                    && names(pharmacy, "services", chosen(request, "service"))
                    && names(pharmacy, "specialities", chosen(request, "speciality"))
                    && names(pharmacy, "languages", chosen(request, "speaklanguage"))) {
                found.add(pharmacy);
            }
        }
        return found;
    }

    private static String chosen(Backend.Request request, String name) {
        String value = request.get(name);
        return value == null || value.equals("0") ? null : value;
    }

    private static boolean names(JSONObject pharmacy, String field, String value) throws JSONException {
        if (value == null) {
            return true;
        }
        JSONArray names = pharmacy.getJSONArray(field);
        for (int i = 0; i < names.length(); i++) {
            if (names.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The on-duty answers of a town at the asked hour (now, plus "heureAjuster" hours): the town
     * named by its INSEE code and postcode, or the one nearest the device within RADIUS_KM. A
     * pharmacy's answer tells its distance from the device, or from the town's centre.
     */
    private static JSONArray onDuty(Backend backend, Backend.Request request) throws JSONException {
        JSONArray answers = new JSONArray();
        double[] device = position(request, "latitude", "longitude");
        JSONObject town = null;
        if (request.get("codeInsee") != null) {
            for (JSONObject candidate : towns(backend, null)) {
                if (candidate.getString("codeInsee").equals(request.get("codeInsee"))
                        && candidate.getString("codePostal").equals(request.get("codePostal"))) {
                    town = candidate;
                }
            }
        } else if (device != null) {
            List<JSONObject> near = towns(backend, device);
            town = near.isEmpty() ? null : near.get(0);
        }
        if (town == null) {
            return answers;
        }
        double[] from = device != null ? device : new double[] {town.getDouble("lat"), town.getDouble("long")};
        LocalDateTime at = LocalDateTime.now().plusHours(request.get("heureAjuster") == null ? 0
                : Integer.parseInt(request.get("heureAjuster")));
        JSONArray duties = backend.data.list("resogardes");
        for (int i = 0; i < duties.length(); i++) {
            JSONObject duty = duties.getJSONObject(i);
            LocalDateTime start = periodStart(duty, at);
            if (!duty.getString("codeInsee").equals(town.getString("codeInsee")) || start == null) {
                continue;
            }
            int minutes = (minutes(duty.getString("to")) - minutes(duty.getString("from")) + 1439) % 1440 + 1;
            JSONObject answer = new JSONObject()
                    .put("periode", new JSONObject().put("dateDebut", start.format(DATE_TIME))
                            .put("dateFin", start.plusMinutes(minutes).format(DATE_TIME)))
                    .put("message", new JSONObject().put("texte", duty.getString("texte"))
                            .put("modeAppel", duty.getString("modeAppel"))
                            .put("typeTiers", duty.optInt("typeTiers"))
                            .put("adresseTiers", duty.optString("adresseTiers")));
            JSONObject pharmacy = pharmacy(backend, duty.optString("pharmacy"));
            if (pharmacy != null) {
                JSONObject location = pharmacy.getJSONObject("location");
                answer.put("distance", String.format(Locale.ROOT, "%.1f", distanceKm(from, where(pharmacy))))
                        .put("pharmacie", new JSONObject().put("raisonSociale", pharmacy.getString("name"))
                                .put("commune", new JSONObject().put("ville", location.getString("city")))
                                .put("gps", new JSONObject().put("latitude", location.getString("lat"))
                                        .put("longitude", location.getString("long"))));
            }
            answers.put(answer);
        }
        return answers;
    }

    /**
     * When the duty's daily period ("from" to "to", through midnight when "to" comes first, the
     * whole day when they are equal) holds the time, the start of that period; else null.
     */
    private static LocalDateTime periodStart(JSONObject duty, LocalDateTime at) throws JSONException {
        int from = minutes(duty.getString("from"));
        int to = minutes(duty.getString("to"));
        int now = at.getHour() * 60 + at.getMinute();
        LocalDateTime today = at.toLocalDate().atStartOfDay().plusMinutes(from);
        if (from < to) {
            return now >= from && now < to ? today : null;
        }
        return now >= from ? today : now < to || from == to ? today.minusDays(1) : null;
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * The towns the on-duty search knows, as {ville, codePostal, codeInsee}: those whose name or
     * postcode begins with "query", or those within RADIUS_KM of the device, nearest first.
     */
    private static JSONArray townChoices(Backend backend, Backend.Request request) throws JSONException {
        double[] device = position(request, "latitude", "longitude");
        String query = request.get("query") == null ? "" : request.get("query").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (JSONObject town : towns(backend, device)) {
            if (device != null || town.getString("ville").toLowerCase(Locale.ROOT).startsWith(query)
                    || town.getString("codePostal").startsWith(query)) {
                found.put(new JSONObject().put("ville", town.getString("ville"))
                        .put("codePostal", town.getString("codePostal")).put("codeInsee", town.getString("codeInsee")));
            }
        }
        return found;
    }

    /** Every town of the data, or those within RADIUS_KM of a position, nearest first. */
    private static List<JSONObject> towns(Backend backend, double[] near) throws JSONException {
        List<JSONObject> towns = new ArrayList<>();
        JSONArray all = backend.data.list("resogardes_towns");
        for (int i = 0; i < all.length(); i++) {
            JSONObject town = all.getJSONObject(i);
            if (near == null || distanceKm(near, new double[] {town.getDouble("lat"), town.getDouble("long")}) <= RADIUS_KM) {
                towns.add(town);
            }
        }
        if (near != null) {
            towns.sort(Comparator.comparingDouble(town -> distanceKm(near, new double[] {town.optDouble("lat"), town.optDouble("long")})));
        }
        return towns;
    }

    private static JSONObject pharmacy(Backend backend, String id) throws JSONException {
        JSONArray pharmacies = backend.data.list("pharmacies");
        for (int i = 0; i < pharmacies.length(); i++) {
            if (pharmacies.getJSONObject(i).getString("id").equals(id)) {
                return pharmacies.getJSONObject(i);
            }
        }
        return null;
    }

    /** The request's latitude and longitude under these names, or null when they are no place on Earth. */
    private static double[] position(Backend.Request request, String latitude, String longitude) {
        try {
            double[] position = {Double.parseDouble(request.get(latitude)), Double.parseDouble(request.get(longitude))};
            return Math.abs(position[0]) <= 90 && Math.abs(position[1]) <= 180 ? position : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double[] where(JSONObject pharmacy) {
        JSONObject location = pharmacy.optJSONObject("location");
        return new double[] {location.optDouble("lat"), location.optDouble("long")};
    }

    /** The great-circle distance between two positions, in km. */
    private static double distanceKm(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from[0]))
                * Math.cos(Math.toRadians(to[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
