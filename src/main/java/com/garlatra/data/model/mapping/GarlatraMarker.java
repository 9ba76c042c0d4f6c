/*
 * Holds a place's name, address and coordinates, parsed from a nested Places result or passed in
 * directly by subclasses. It also holds a marker id, which stays null until setMarkerId is called.
 * It is Parcelable so it can travel in intents and bundles. writeToParcel and the Parcel
 * constructor handle all five fields in one fixed order, so the marker id survives the trip, and
 * subclasses extend that order by writing after super.
 */
package com.garlatra.data.model.mapping;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One place shown on the church map, read from a Places nearby-search result. The map gives it
 * its marker id when the marker is drawn, so the list, the detail screen and the map can all point
 * at the same marker.
 */
public class GarlatraMarker implements Parcelable {

    /*
     * Places result keys
     */
    private static final String JSON_NAME = "name";
    private static final String JSON_VICINITY = "vicinity";
    private static final String JSON_GEOMETRY = "geometry";
    private static final String JSON_LOCATION = "location";
    private static final String JSON_LAT = "lat";
    private static final String JSON_LNG = "lng";

    String mName;
    String mAddress;
    double mLatitude;
    double mLongitude;
    /**
     * Null until setMarkerId is called. It is parcelled too, so a copy read back keeps the same
     * id.
     */
    String mMarkerId;

    /**
     * @param place A Places result: name, vicinity and geometry.location.lat/lng
     */
    public GarlatraMarker(JSONObject place) throws JSONException {
        // A missing geometry, location, name, lat or lng throws JSONException. Only the address is
        // optional, and it becomes an empty string when missing.
        JSONObject location = place.getJSONObject(JSON_GEOMETRY).getJSONObject(JSON_LOCATION);
        mName = place.getString(JSON_NAME);
        mAddress = place.optString(JSON_VICINITY);
        mLatitude = location.getDouble(JSON_LAT);
        mLongitude = location.getDouble(JSON_LNG);
    }

    /**
     * For sources with flat coordinates, such as the churches API subclass. mMarkerId stays null
     * here.
     */
    protected GarlatraMarker(String name, String address, double latitude, double longitude) {
        mName = name;
        mAddress = address;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getMarkerId() {
        return mMarkerId;
    }

    public void setMarkerId(String markerId) {
        mMarkerId = markerId;
    }

    /*****************************************
     * Parcelable
     ******************************************/

    protected GarlatraMarker(Parcel in) {
        // The read order must match writeToParcel's write order; readString gives back null
        // wherever null was written.
        mName = in.readString();
        mAddress = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mMarkerId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mMarkerId);
    }

    @Override
    public int describeContents() {
        // Only strings and doubles are parcelled, with no file descriptors, so no content flags
        // are set.
        return 0;
    }

    /**
     * Parcel uses this to rebuild markers, and newArray lets it build typed arrays of them.
     */
    public static final Creator<GarlatraMarker> CREATOR = new Creator<GarlatraMarker>() {
        @Override
        public GarlatraMarker createFromParcel(Parcel in) {
            return new GarlatraMarker(in);
        }

        @Override
        public GarlatraMarker[] newArray(int size) {
            return new GarlatraMarker[size];
        }
    };
}
