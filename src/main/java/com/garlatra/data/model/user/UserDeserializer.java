/*
 * Builds a User from a server JSON object for Gson. Plain fields are copied directly, optional
 * ones fall back to defaults, and nested objects are converted to org.json JSONObject values. For
 * the role and favorite-church arrays, any missing Realm records are created first and the stored
 * ones are then linked. Each array handled this way opens and commits a write transaction on the
 * default Realm instance, so deserializing a user also writes to the database.
 */
package com.garlatra.data.model.user;

import com.crashlytics.android.Crashlytics;
import com.garlatra.helpers.utility.TimeUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDeserializer implements JsonDeserializer<User> {

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // The cast requires the element to be a JSON object. The keys read with get(...).getAsX
        // must be present and non-null, because get returns null for a missing key and the next
        // call then throws.
        JsonObject userJson = (JsonObject) json;
        User user = new User();
        user.setId(userJson.get("id").getAsInt());
        user.setFirstName(userJson.get("first_name").getAsString());
        user.setLastName(userJson.get("last_name").getAsString());
        user.setUsername(userJson.get("username").getAsString());
        user.setEmail(userJson.get("email").getAsString());

        //Setting or Checking Roles
        if (userJson.get("roles") == JsonNull.INSTANCE) {
            user.setRoles(null);
        }else {
            // Only an explicit JSON null sets roles to null; otherwise "roles" must hold an array.
            // Roles are matched as strings on the mRole column, while churches below are matched
            // as integers on mId.
            RealmList<Role> roles = createOrInsertValuesInRealm(userJson.getAsJsonArray("roles"), Role.class, "mRole", String.class);
            user.setRoles(roles);
        }

        user.setWhichFaith(userJson.get("which_faith").getAsString());
        user.setIsOfFaith(userJson.get("is_of_faith").getAsString());

        // An absent, null or empty faith_engagement gives 1, so "" yields 1 and "3" yields 3.
        user.setFaithEngagement(getAsIntSafe(userJson, "faith_engagement", 1));

        // Set user timezone
        int gmtOffset = TimeUtils.currentTimezoneOffset();

        // Check daylight savings time (one hour, in ms like the offset)
        int addTimeForDST = 0;
        // When the device zone is in daylight time right now, one hour is subtracted from the
        // offset before it is converted to hours below.
        if(TimeZone.getDefault().inDaylightTime(new Date())) {
            addTimeForDST = 3600000;
        }
        // The default is the device's standard offset truncated to whole hours. For example,
        // -18000000 ms gives "-5" and 19800000 ms (5.5 h) gives "5". It is used only when
        // user_timezone is absent or null.
        String defaultValue = String.format(Locale.ENGLISH, "%d", TimeUnit.HOURS.convert(gmtOffset - addTimeForDST, TimeUnit.MILLISECONDS));
        user.setUserTimezone(getAsStringSafe(userJson, "user_timezone", defaultValue));

        // Each of these JSONObject fields stays null when its key is absent or JSON null.
        user.setBibleFormat(getJsonObjectAsJSONObject(userJson, "bible_format"));
        user.setBibleBookmark(getJsonObjectAsJSONObject(userJson, "bible_bookmark"));

        //Setting or Checking Churches
        if(userJson.get("simplefavorites") == JsonNull.INSTANCE) {
            user.setFavoriteChurches(null);
        }else {
            RealmList<Church> churches = createOrInsertValuesInRealm(userJson.getAsJsonArray("simplefavorites"), Church.class, "mId", Integer.class);
            user.setFavoriteChurches(churches);
        }
        user.setFavoriteChurchesStatus(getJsonObjectAsJSONObject(userJson, "simplefavorites_status"));
        user.setInspirationGroup(getJsonObjectAsJSONObject(userJson, "user_inspiration"));

        return user;
    }

    /*****************************************
     * Private Methods
     ******************************************/

    private int getAsIntSafe(JsonObject json, String key, int defaultValue) {
        JsonElement object = json.get(key);
        // The empty-string check runs before getAsInt, so "" gives the default. Any other value
        // must parse as an int, so "7" gives 7.
        return !isJsonElementNull(object) && !object.getAsString().equals("") ? object.getAsInt() : defaultValue;
    }

    private String getAsStringSafe(JsonObject json, String key, String defaultValue) {
        JsonElement object = json.get(key);
        // A present value is returned in its string form, so the number 5 gives "5".
        return !isJsonElementNull(object) ? object.getAsString() : defaultValue;
    }

    private boolean isJsonElementNull(JsonElement json) {
        // Gson gives Java null for a missing key and JsonNull.INSTANCE for an explicit null; both
        // count as null here.
        return json == null || json == JsonNull.INSTANCE;
    }

    private JSONObject getJsonObjectAsJSONObject(JsonObject jsonObject, String key) {
        JSONObject object = null;
        if(jsonObject.get(key) != null && jsonObject.get(key) != JsonNull.INSTANCE) {
            try {
                JsonObject json = jsonObject.getAsJsonObject(key);
                // The Gson tree is re-parsed from its text into an org.json object. On a parse
                // error the exception is logged to Crashlytics and null is returned.
                object = new JSONObject(json.toString());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                Crashlytics.logException(jsonException);
            }
        }
        return object;
    }
    /**
    * Creates any missing Realm objects for the given JSON values (String or Integer identity column)
    * and returns the matching stored objects.
    **/
    private <T extends RealmModel> RealmList<T> createOrInsertValuesInRealm(JsonArray jsonArr, Class<T> clazz, String dbColumn, Class<?> varType) {
        // Only String and Integer identity types are handled, and any other type throws before the
        // database is touched.
        if(!String.class.isAssignableFrom(varType) && !Integer.class.isAssignableFrom(varType)) {
            throw new RuntimeException("Unsupported variable type " + varType.getSimpleName());
        }

        RealmList<T> realmList = new RealmList<>();
        Realm realm = Realm.getDefaultInstance();
        // One equalTo is added per value, joined with or(). For example, "admin" then "editor"
        // gives mRole == "admin" OR mRole == "editor".
        RealmQuery<T> query = realm.where(clazz);
        boolean didAddOneEqualTo = false;
        // Every insert happens inside this one write transaction, which is committed after the
        // loop.
        realm.beginTransaction();
        for (JsonElement jsonValue : jsonArr) {
            // A JSON null element ends the loop, so the values after it are neither inserted nor
            // matched.
            if (jsonValue.equals(JsonNull.INSTANCE)) {
                break;
            }

            if(String.class.isAssignableFrom(varType)) {
                String value = jsonValue.getAsString();
                T foundObject = realm.where(clazz).equalTo(dbColumn, value).findFirst();
                if (foundObject == null) {
                    try {
                        // Creating a record needs a one-argument constructor on the model that
                        // takes the identity value. If that fails, the exception is printed and
                        // nothing is inserted, but the value is still added to the query.
                        Constructor<T> constructor = clazz.getDeclaredConstructor(varType);
                        realm.copyToRealm(constructor.newInstance(value));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (didAddOneEqualTo) {
                    query.or().equalTo(dbColumn, value);
                } else {
                    query.equalTo(dbColumn, value);
                    didAddOneEqualTo = true;
                }
            } else if(Integer.class.isAssignableFrom(varType)) {
                Integer value = jsonValue.getAsInt();
                T foundObject = realm.where(clazz).equalTo(dbColumn, value).findFirst();
                if (foundObject == null) {
                    try {
                        Constructor<T> constructor = clazz.getDeclaredConstructor(varType);
                        // setAccessible lets a non-public one-argument constructor be used.
                        constructor.setAccessible(true);
                        realm.copyToRealm(constructor.newInstance(value));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (didAddOneEqualTo) {
                    query.or().equalTo(dbColumn, value);
                } else {
                    query.equalTo(dbColumn, value);
                    didAddOneEqualTo = true;
                }
            }
        }
        realm.commitTransaction();
        // With no value the query has no condition and would match every stored object.
        if (!didAddOneEqualTo) {
            return realmList;
        }

        // distinct keeps one object per identity value, so the array [3, 3, 5] yields two
        // churches.
        RealmResults<T> realmObjs = query.distinct(dbColumn);
        for (T obj : realmObjs) {
            realmList.add(obj);
        }

        return realmList;
    }
}
