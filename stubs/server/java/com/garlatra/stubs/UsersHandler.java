// Stand-in for the WordPress API's users endpoints (/wp-json/wp-newlife/v2/users/create and
// /users/me, the app's WordPress plugin): users live in memory.
package com.garlatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * POST users/create makes a user from the JSON body (username, email, and password or fb_id) and
 * answers it with 201. users/me answers the user named by the basic auth credentials (username or
 * email with the password, or the Facebook id as the name when the X-App-Facebook-Login header is
 * "true"); a POST body sets the fields it names, leaving those it gives as null. Without matching
 * credentials the answer is 401 rest_not_logged_in with a Basic challenge. Answers are the API's
 * user: the fields below, never the password or Facebook id.
 */
public class UsersHandler implements HttpHandler {

    private static final String BASE_PATH = "/wp-json/wp-newlife/v2/users";
    private static final String HEADER_FACEBOOK_LOGIN = "X-App-Facebook-Login";

    private static final List<String> FIELDS = Arrays.asList("id", "username", "email", "first_name",
            "last_name", "roles", "which_faith", "is_of_faith", "faith_engagement", "user_timezone",
            "bible_format", "bible_bookmark", "simplefavorites", "simplefavorites_status", "user_inspiration");
    /** Fields a request cannot set. */
    private static final Set<String> FIXED_FIELDS = new HashSet<>(Arrays.asList("id", "username", "roles"));

    private static final List<StoredUser> sUsers = new ArrayList<>();
    private static int sLastId;

    private static class StoredUser {
        final JsonObject mFields = new JsonObject();
        String mPassword;
        String mFacebookId;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String body = readBody(exchange);
        synchronized (sUsers) {
            if ("/create".equals(path) && "POST".equalsIgnoreCase(method)) {
                create(exchange, body);
            } else if ("/me".equals(path) && ("POST".equalsIgnoreCase(method) || "GET".equalsIgnoreCase(method))) {
                me(exchange, body);
            } else {
                sendError(exchange, 404, "rest_no_route", "No route was found matching the URL and request method");
            }
        }
    }

    private void create(HttpExchange exchange, String body) throws IOException {
        JsonObject request = parseObject(body);
        if (request == null) {
            sendError(exchange, 400, "rest_invalid_json", "The body is not a JSON object");
            return;
        }
        String username = string(request, "username");
        String email = string(request, "email");
        String password = string(request, "password");
        String facebookId = string(request, "fb_id");
        if (username == null || email == null) {
            sendError(exchange, 400, "rest_missing_callback_param", "Missing parameter(s): username, email");
            return;
        }
        if (password == null && facebookId == null) {
            sendError(exchange, 400, "rest_missing_callback_param", "Missing parameter(s): password or fb_id");
            return;
        }
        for (StoredUser user : sUsers) {
            if (username.equalsIgnoreCase(user.mFields.get("username").getAsString())) {
                sendError(exchange, 400, "existing_user_login", "Sorry, that username already exists!");
                return;
            }
            if (email.equalsIgnoreCase(user.mFields.get("email").getAsString())) {
                sendError(exchange, 400, "existing_user_email", "Sorry, that email address is already used!");
                return;
            }
        }

        StoredUser user = new StoredUser();
        for (String field : FIELDS) {
            user.mFields.add(field, JsonNull.INSTANCE);
        }
        user.mFields.addProperty("id", ++sLastId);
        user.mFields.addProperty("username", username);
        JsonArray roles = new JsonArray();
        roles.add("subscriber");
        user.mFields.add("roles", roles);
        user.mFields.addProperty("first_name", "");
        user.mFields.addProperty("last_name", "");
        user.mFields.addProperty("which_faith", "");
        user.mFields.addProperty("is_of_faith", "");
        user.mFields.addProperty("faith_engagement", "");
        user.mFields.add("simplefavorites", new JsonArray());
        update(user, request);
        sUsers.add(user);
        StubServer.send(exchange, 201, user.mFields.toString());
    }

    private void me(HttpExchange exchange, String body) throws IOException {
        StoredUser user = authenticate(exchange);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WordPress\"");
            sendError(exchange, 401, "rest_not_logged_in", "You are not currently logged in.");
            return;
        }
        if (!body.trim().isEmpty()) {
            JsonObject request = parseObject(body);
            if (request == null) {
                sendError(exchange, 400, "rest_invalid_json", "The body is not a JSON object");
                return;
            }
            update(user, request);
        }
        StubServer.send(exchange, 200, user.mFields.toString());
    }

    /** The user the request's basic auth credentials name, or null. */
    private StoredUser authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = credentials.substring(0, colon);
        String password = credentials.substring(colon + 1);
        boolean facebookLogin = "true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst(HEADER_FACEBOOK_LOGIN));
        for (StoredUser user : sUsers) {
            if (facebookLogin) {
                if (name.equals(user.mFacebookId)) {
                    return user;
                }
            } else if ((name.equals(user.mFields.get("username").getAsString())
                    || name.equalsIgnoreCase(user.mFields.get("email").getAsString()))
                    && password.equals(user.mPassword)) {
                return user;
            }
        }
        return null;
    }

    /** Sets every field the request names with a value (password and fb_id included). */
    private void update(StoredUser user, JsonObject request) {
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            String field = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            if ("password".equals(field)) {
                user.mPassword = value.getAsString();
            } else if ("fb_id".equals(field)) {
                user.mFacebookId = value.getAsString();
            } else if (FIELDS.contains(field) && !FIXED_FIELDS.contains(field)) {
                user.mFields.add(field, value);
            }
        }
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The field as a non-empty string, or null. */
    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        error.add("data", data);
        StubServer.send(exchange, status, error.toString());
    }
}
