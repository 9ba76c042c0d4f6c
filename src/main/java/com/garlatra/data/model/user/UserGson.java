package com.garlatra.data.model.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * The Gson for the API's users: reads with UserDeserializer and writes User's fields under the API's
 * snake_case names (see User's @SerializedName), roles as role names, favourite churches as ids and
 * the org.json objects as nested JSON. Null fields are left out.
 */
public class UserGson {

    public static Gson build() {
        return new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer())
                .registerTypeAdapter(Role.class, new JsonSerializer<Role>() {
                    @Override
                    public JsonElement serialize(Role src, Type typeOfSrc, JsonSerializationContext context) {
                        return new JsonPrimitive(src.getRole());
                    }
                })
                .registerTypeAdapter(Church.class, new JsonSerializer<Church>() {
                    @Override
                    public JsonElement serialize(Church src, Type typeOfSrc, JsonSerializationContext context) {
                        return new JsonPrimitive(src.getId());
                    }
                })
                .registerTypeHierarchyAdapter(JSONObject.class, new JsonSerializer<JSONObject>() {
                    @Override
                    public JsonElement serialize(JSONObject src, Type typeOfSrc, JsonSerializationContext context) {
                        return JsonParser.parseString(src.toString());
                    }
                })
                .create();
    }
}
