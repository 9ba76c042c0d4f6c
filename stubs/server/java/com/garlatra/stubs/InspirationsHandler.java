// Stand-in for the WordPress API's inspirations endpoint (/wp-json/wp-newlife/v2/inspirations):
// answers from stubs/server/files/inspirations.json.
package com.garlatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET answers the inspirations whose "devices" list holds the request's device parameter, or
 * all of them when the request names no device.
 */
public class InspirationsHandler implements HttpHandler {

    static final String DATA_FILE = "inspirations.json";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            // A method other than GET gets status 405 here; the WordPress REST API answers
            // rest_no_route with status 404.
            StubServer.send(exchange, 405, "{\"code\":\"rest_no_route\",\"message\":\"No route was found matching the URL and request method\",\"data\":{\"status\":405}}");
            return;
        }
        String device = StubServer.query(exchange).get("device");
        byte[] data = Files.readAllBytes(new File(StubServer.filesDir(), DATA_FILE).toPath());
        JsonArray inspirations = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonArray();

        JsonArray answer = new JsonArray();
        for (JsonElement inspiration : inspirations) {
            JsonObject object = inspiration.getAsJsonObject();
            if (device == null || object.getAsJsonArray("devices").contains(new JsonPrimitive(device))) {
                answer.add(object);
            }
        }
        StubServer.send(exchange, 200, answer.toString());
    }
}
