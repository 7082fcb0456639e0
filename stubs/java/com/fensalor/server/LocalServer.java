/*
 * Replacement for the app's server (stubs/): a small working server on localhost for every
 * request of UserAPI and ActivitesApi, kept in memory, and the geocoder that
 * ActivityRecognitionIntentService.getLocationInfo asks, answering the nearest place of
 * places.csv. Plain JDK HTTP server; run it alone with `java -cp target/classes
 * com.fensalor.server.LocalServer [port]`.
 */
package com.fensalor.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalServer {

    public static final int DEFAULT_PORT = 8765;
    private static final String[] USER_FIELDS = {"user_id", "first_name", "last_name", "email", "mobile"};
    private static final String[] ACTIVITY_FIELDS = {"name", "start", "end", "address", "tag", "detail", "latitude", "longitude"};

    private final HttpServer server;
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Map<String, String>> activities = new ArrayList<>();
    private final List<String[]> places = new ArrayList<>();
    private int nextUserId = 1;
    private int nextActivityId = 1;

    public LocalServer(int port) throws IOException {
        loadPlaces();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Local server on http://localhost:" + server.server.getAddress().getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void loadPlaces() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                LocalServer.class.getResourceAsStream("/places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    places.add(line.split(","));
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        int code = 200;
        try {
            Map<String, String> params = readParams(exchange);
            synchronized (this) {
                answer = path.startsWith("/api/") ? api(path.substring(5), params)
                        : path.equals("/maps/api/geocode/json") ? geocode(params.get("latlng")) : null;
            }
            if (answer == null) {
                code = 404;
                answer = fail("Not found: " + path);
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = fail("Bad request: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject api(String request, Map<String, String> p) {
        switch (request) {
            case "login": {
                Map<String, String> user = userByEmail(p.get("email"));
                if (user == null || !user.get("password").equals(p.get("password"))) {
                    return fail("Invalid email or password");
                }
                return ok("Signed in", userJson(user));
            }
            case "register": {
                if (blank(p, "first_name", "last_name", "email", "password")) {
                    return fail("Please fill in every field");
                }
                if (userByEmail(p.get("email")) != null) {
                    return fail("This email is already registered");
                }
                Map<String, String> user = new HashMap<>();
                user.put("user_id", String.valueOf(nextUserId++));
                for (String field : new String[]{"first_name", "last_name", "email", "password"}) {
                    user.put(field, p.get(field).trim());
                }
                user.put("mobile", "");
                users.put(user.get("user_id"), user);
                return ok("Account created", userJson(user));
            }
            case "user/forget/password": {
                Map<String, String> user = userByEmail(p.get("email"));
                return user == null ? fail("No account for this email")
                        : ok("Password reset instructions were sent to " + user.get("email"), null);
            }
            case "user/profile": {
                Map<String, String> user = users.get(p.get("user_id"));
                return user == null ? fail("Unknown user") : ok("Profile", userJson(user));
            }
            case "edit/profile": {
                Map<String, String> user = users.get(p.get("user_id"));
                if (user == null) {
                    return fail("Unknown user");
                }
                if (blank(p, "first_name", "last_name", "email")) {
                    return fail("Name and email are required");
                }
                Map<String, String> other = userByEmail(p.get("email"));
                if (other != null && other != user) {
                    return fail("This email is already registered");
                }
                for (String field : new String[]{"first_name", "last_name", "email", "mobile"}) {
                    if (p.containsKey(field)) {
                        user.put(field, p.get(field).trim());
                    }
                }
                return ok("Profile updated", userJson(user));
            }
            case "change/password": {
                Map<String, String> user = users.get(p.get("user_id"));
                if (user == null || !user.get("password").equals(p.get("current_password"))) {
                    return fail("The current password is wrong");
                }
                if (blank(p, "new_password")) {
                    return fail("The new password is empty");
                }
                user.put("password", p.get("new_password"));
                return ok("Password changed", null);
            }
            case "activity/get/all": {
                String day = day(p.get("date"));
                JsonArray list = new JsonArray();
                for (Map<String, String> activity : activities) {
                    if (activity.get("user_id").equals(p.get("user_id")) && activity.get("date").equals(day)) {
                        list.add(json(activity));
                    }
                }
                return list.size() == 0 ? fail("No activities on " + p.get("date")) : ok("Activities", list);
            }
            case "activity/add": {
                if (!users.containsKey(p.get("user_id"))) {
                    return fail("Unknown user");
                }
                if (blank(p, "name", "start", "end")) {
                    return fail("Name, start and end are required");
                }
                Map<String, String> activity = new HashMap<>();
                activity.put("activity_id", String.valueOf(nextActivityId++));
                activity.put("user_id", p.get("user_id"));
                activity.put("date", p.containsKey("date") ? day(p.get("date"))
                        : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                activity.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                for (String field : ACTIVITY_FIELDS) {
                    activity.put(field, p.containsKey(field) ? p.get(field) : "");
                }
                activities.add(activity);
                return ok("Activity added", json(activity));
            }
            case "activity/edit": {
                Map<String, String> activity = activity(p.get("user_id"), p.get("activity_id"));
                if (activity == null) {
                    return fail("Unknown activity");
                }
                for (String field : ACTIVITY_FIELDS) {
                    if (p.containsKey(field)) {
                        activity.put(field, p.get(field));
                    }
                }
                return ok("Activity updated", json(activity));
            }
            case "search/activity": {
                String search = p.containsKey("search") ? p.get("search").trim().toLowerCase(Locale.ROOT) : "";
                JsonArray list = new JsonArray();
                for (Map<String, String> activity : activities) {
                    if (!search.isEmpty() && activity.get("user_id").equals(p.get("user_id"))
                            && (activity.get("name") + "\n" + activity.get("address") + "\n" + activity.get("tag")
                            + "\n" + activity.get("detail")).toLowerCase(Locale.ROOT).contains(search)) {
                        list.add(json(activity));
                    }
                }
                return list.size() == 0 ? fail("No activities match \"" + search + "\"") : ok("Search results", list);
            }
            default:
                return null;
        }
    }

    /**
     * The nearest place, in the shape getLocationInfo reads: results[0].formatted_address and
     * results[0].address_components[1].long_name.
     */
    private JsonObject geocode(String latlng) {
        String[] parts = latlng.split(",");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        // Unlike the public Geocoding API, which needs a key and can answer several results or a
        // status such as ZERO_RESULTS, this answers any latlng with the single nearest places.csv
        // row. Rows are compared by squared degrees, with longitude scaled by cos(latitude).
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[2]) - lat;
            double dLng = (Double.parseDouble(place[3]) - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        JsonArray components = new JsonArray();
        for (String name : new String[]{nearest[0], nearest[1]}) {
            JsonObject component = new JsonObject();
            component.addProperty("long_name", name);
            components.add(component);
        }
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", nearest[0] + ", " + nearest[1]);
        result.add("address_components", components);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        // The status is always OK here, and the single result carries only two address components,
        // taken from the row's first two columns; the public service usually returns more
        // components per result.
        answer.addProperty("status", "OK");
        return answer;
    }

    private Map<String, String> userByEmail(String email) {
        for (Map<String, String> user : users.values()) {
            if (user.get("email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    private Map<String, String> activity(String userId, String activityId) {
        for (Map<String, String> activity : activities) {
            if (activity.get("activity_id").equals(activityId) && activity.get("user_id").equals(userId)) {
                return activity;
            }
        }
        return null;
    }

    /** The app asks for days as dd-MM-yyyy and tracking posts yyyy-MM-dd: both are one day. */
    private static String day(String date) {
        try {
            Date parsed = new SimpleDateFormat(date.matches("\\d{4}-.*") ? "yyyy-MM-dd" : "dd-MM-yyyy", Locale.US).parse(date);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("date " + date);
        }
    }

    private static boolean blank(Map<String, String> p, String... fields) {
        for (String field : fields) {
            if (p.get(field) == null || p.get(field).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject userJson(Map<String, String> user) {
        JsonObject json = new JsonObject();
        for (String field : USER_FIELDS) {
            json.addProperty(field, user.get(field));
        }
        return json;
    }

    private static JsonObject json(Map<String, String> map) {
        return new Gson().toJsonTree(map).getAsJsonObject();
    }

    private static JsonObject ok(String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("error", "0");
        answer.addProperty("message", message);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAIL");
        answer.addProperty("error", "1");
        answer.addProperty("message", message);
        return answer;
    }

    /** The query string and a form or multipart body, as one map of names to values. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Text parts only: each part's name and its body. */
    private static void parseMultipart(String body, String boundary, Map<String, String> params) {
        for (String part : body.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd || part.substring(0, headerEnd).contains("filename=")) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
