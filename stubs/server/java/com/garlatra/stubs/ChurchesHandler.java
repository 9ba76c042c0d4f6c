// Stand-in for the WordPress API's churches endpoint (/wp-json/wp-newlife/v2/churches): a church
// directory covering one region, answered from stubs/server/files/churches.json.
package com.garlatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET lat, lng, filter_by (comma list of church fields), filter_value, max_results and radius (km)
 * answers a JSON array of the churches within the radius whose named fields contain the value
 * (any case; an empty value matches all), nearest first, at most max_results. When it can't
 * answer it sends an object {"error": ...}: lat/lng missing, the data unreadable, or a location
 * outside the directory's region ("ERROR_UNSUPPORTED_REGION").
 */
public class ChurchesHandler implements HttpHandler {

    static final String DATA_FILE = "churches.json";
    static final String ERROR_UNSUPPORTED_REGION = "ERROR_UNSUPPORTED_REGION";
    static final int DEFAULT_MAX_RESULTS = 25;
    static final double DEFAULT_RADIUS_KM = 50;
    private static final double EARTH_RADIUS_KM = 6371;

    private static volatile long sDelayMillis = 0;

    /** Makes every answer wait this long first, as a slow server does (0, the default, doesn't wait). */
    public static void setDelayMillis(long delayMillis) {
        sDelayMillis = delayMillis;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (sDelayMillis > 0) {
            try {
                Thread.sleep(sDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        Map<String, String> query = StubServer.query(exchange);
        Double lat = parseNumber(query.get("lat"));
        Double lng = parseNumber(query.get("lng"));
        if (lat == null || lng == null) {
            sendError(exchange, "lat and lng must be numbers");
            return;
        }
        JsonObject data;
        try {
            data = readData();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            sendError(exchange, "church data unavailable: " + e.getMessage());
            return;
        }
        if (!covers(data.getAsJsonObject("coverage"), lat, lng)) {
            sendError(exchange, ERROR_UNSUPPORTED_REGION);
            return;
        }

        String[] fields = query.containsKey("filter_by") ? query.get("filter_by").split(",") : new String[0];
        String value = query.containsKey("filter_value") ? query.get("filter_value").toLowerCase(Locale.ENGLISH) : "";
        Double radius = parseNumber(query.get("radius"));
        Double maxResults = parseNumber(query.get("max_results"));

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject church : churchesWithin(data, lat, lng, radius == null ? DEFAULT_RADIUS_KM : radius)) {
            if (value.isEmpty() || anyFieldContains(church, fields, value)) {
                found.add(church);
            }
        }

        JsonArray answer = new JsonArray();
        int max = maxResults == null ? DEFAULT_MAX_RESULTS : maxResults.intValue();
        for (int i = 0; i < found.size() && i < max; i++) {
            answer.add(found.get(i));
        }
        StubServer.send(exchange, 200, answer.toString());
    }

    private static boolean anyFieldContains(JsonObject church, String[] fields, String value) {
        for (String field : fields) {
            JsonElement text = church.get(field.trim());
            if (text != null && text.getAsString().toLowerCase(Locale.ENGLISH).contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean covers(JsonObject region, double lat, double lng) {
        return lat >= region.get("south").getAsDouble() && lat <= region.get("north").getAsDouble()
                && lng >= region.get("west").getAsDouble() && lng <= region.get("east").getAsDouble();
    }

    private static void sendError(HttpExchange exchange, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        StubServer.send(exchange, 200, error.toString());
    }

    /*****************************************
     * Shared with PlacesHandler
     ******************************************/

    /** The data file: {"coverage": {south, west, north, east}, "churches": [...]}. */
    static JsonObject readData() throws IOException {
        byte[] data = Files.readAllBytes(new File(StubServer.filesDir(), DATA_FILE).toPath());
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The churches within radiusKm of the point, nearest first. */
    static List<JsonObject> churchesWithin(JsonObject data, final double lat, final double lng, double radiusKm) {
        List<JsonObject> churches = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("churches")) {
            JsonObject church = element.getAsJsonObject();
            if (distanceKm(lat, lng, church) <= radiusKm) {
                churches.add(church);
            }
        }
        churches.sort(Comparator.comparingDouble(church -> distanceKm(lat, lng, church)));
        return churches;
    }

    /** Great-circle distance from the point to the church. */
    static double distanceKm(double lat, double lng, JsonObject church) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(church.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(church.get("lng").getAsDouble() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }

    /** The number in text, or null when there is none. */
    static Double parseNumber(String text) {
        try {
            return text == null ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
