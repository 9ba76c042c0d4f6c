/*
 * Builds a marker from a churches API item, reading flat lat and lng keys instead of the nested
 * Places geometry, and adds three text fields. It parcels the marker fields first and its own
 * three after, reads them back in that same order, and has its own CREATOR so unparcelling gives
 * this subclass back.
 */
package com.garlatra.data.model.mapping;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A church from the churches API: its place on the map plus what the directory knows about it.
 */
public class ChurchListItem extends GarlatraMarker {

    /*
     * Churches API item keys
     */
    private static final String JSON_NAME = "name";
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_LAT = "lat";
    private static final String JSON_LNG = "lng";
    private static final String JSON_DENOMINATION = "denomination";
    private static final String JSON_CITY = "city";
    private static final String JSON_SPECIALIZED_MINISTRIES = "specializedMinistries";

    String mDenomination;
    String mCity;
    String mSpecializedMinistries;

    /**
     * @param church A churches API item: name, address, city, denomination,
     *               specializedMinistries, lat and lng
     */
    public ChurchListItem(JSONObject church) throws JSONException {
        // The name, lat and lng are required: getString and getDouble throw JSONException when
        // they are missing. The address falls back to an empty string.
        super(church.getString(JSON_NAME), church.optString(JSON_ADDRESS),
                church.getDouble(JSON_LAT), church.getDouble(JSON_LNG));
        // optString returns an empty string for a missing key, so these fields are never null
        // after parsing.
        mDenomination = church.optString(JSON_DENOMINATION);
        mCity = church.optString(JSON_CITY);
        mSpecializedMinistries = church.optString(JSON_SPECIALIZED_MINISTRIES);
    }

    public String getDenomination() {
        return mDenomination;
    }

    public String getCity() {
        return mCity;
    }

    public String getSpecializedMinistries() {
        return mSpecializedMinistries;
    }

    /*****************************************
     * Parcelable
     ******************************************/

    protected ChurchListItem(Parcel in) {
        // The marker fields must be read first, to match writeToParcel, which calls super before
        // writing the three strings.
        super(in);
        mDenomination = in.readString();
        mCity = in.readString();
        mSpecializedMinistries = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order here must match the Parcel constructor; changing one without the other shifts
        // every later field.
        dest.writeString(mDenomination);
        dest.writeString(mCity);
        dest.writeString(mSpecializedMinistries);
    }

    /**
     * Without this field, unparcelling would find GarlatraMarker's CREATOR and build a plain
     * marker, losing the three church fields.
     */
    public static final Creator<ChurchListItem> CREATOR = new Creator<ChurchListItem>() {
        @Override
        public ChurchListItem createFromParcel(Parcel in) {
            return new ChurchListItem(in);
        }

        @Override
        public ChurchListItem[] newArray(int size) {
            return new ChurchListItem[size];
        }
    };
}
