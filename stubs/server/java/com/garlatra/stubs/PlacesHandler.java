// Stand-in for the Google Places nearby search (/maps/api/place/nearbysearch/json): finds the
// places of stubs/server/files/churches.json (all are churches) around a location.
package com.garlatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET location ("lat,lng"), radius (metres) and keyword answers {"status", "results"} in the
 * Places shape, nearest first, at most one page of 20. A place matches when each keyword word is
 * in its name, address, city, denomination or ministries, or is its type "church". The status is
 * OK, ZERO_RESULTS, INVALID_REQUEST (location or radius missing) or UNKNOWN_ERROR (data unreadable).
 */
public class PlacesHandler implements HttpHandler {

    static final int PAGE_SIZE = 20;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String[] location = query.containsKey("location") ? query.get("location").split(",") : new String[0];
        Double lat = location.length == 2 ? ChurchesHandler.parseNumber(location[0]) : null;
        Double lng = location.length == 2 ? ChurchesHandler.parseNumber(location[1]) : null;
        Double radiusMetres = ChurchesHandler.parseNumber(query.get("radius"));
        if (lat == null || lng == null || radiusMetres == null) {
            send(exchange, "INVALID_REQUEST", new JsonArray());
            return;
        }
        List<JsonObject> churches;
        try {
            churches = ChurchesHandler.churchesWithin(ChurchesHandler.readData(), lat, lng, radiusMetres / 1000);
        } catch (IOException | JsonParseException | IllegalStateException e) {
            send(exchange, "UNKNOWN_ERROR", new JsonArray());
            return;
        }

        String keyword = query.containsKey("keyword") ? query.get("keyword").toLowerCase(Locale.ENGLISH).trim() : "";
        String[] words = keyword.isEmpty() ? new String[0] : keyword.split("\\s+");
        JsonArray results = new JsonArray();
        for (JsonObject church : churches) {
            if (results.size() < PAGE_SIZE && matches(church, words)) {
                results.add(toPlace(church));
            }
        }
        send(exchange, results.size() > 0 ? "OK" : "ZERO_RESULTS", results);
    }

    private static boolean matches(JsonObject church, String[] words) {
        String text = String.join(" ", "church",
                church.get("name").getAsString(), church.get("address").getAsString(),
                church.get("city").getAsString(), church.get("denomination").getAsString(),
                church.get("specializedMinistries").getAsString()).toLowerCase(Locale.ENGLISH);
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject toPlace(JsonObject church) {
        JsonObject location = new JsonObject();
        location.add("lat", church.get("lat"));
        location.add("lng", church.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);

        JsonObject place = new JsonObject();
        place.addProperty("place_id", "place-" + church.get("id").getAsString());
        place.add("name", church.get("name"));
        place.addProperty("vicinity", church.get("address").getAsString() + ", " + church.get("city").getAsString());
        place.add("geometry", geometry);
        return place;
    }

    private static void send(HttpExchange exchange, String status, JsonArray results) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("results", results);
        StubServer.send(exchange, 200, answer.toString());
    }
}
