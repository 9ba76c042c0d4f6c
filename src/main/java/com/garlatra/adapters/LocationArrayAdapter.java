/*
 * The adapter starts empty, so callers add the markers themselves. getView fills one row_location
 * row per marker with its name and address.
 */
package com.garlatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlatra.R;
import com.garlatra.data.model.mapping.GarlatraMarker;

/**
 * The church finder's list: one row per marker on the map, showing its name and address.
 */
public class LocationArrayAdapter extends ArrayAdapter<GarlatraMarker> {

    /**
     * Taken once from the constructor's context, so getView does not look it up again for each
     * row.
     */
    private final LayoutInflater mInflater;

    public LocationArrayAdapter(Context context) {
        super(context, R.layout.row_location);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A reused row already holds both text views. A new row is inflated without attaching it
        // to parent, because the list adds it itself.
        if (row == null) {
            row = mInflater.inflate(R.layout.row_location, parent, false);
        }

        GarlatraMarker marker = getItem(position);
        ((TextView) row.findViewById(R.id.row_location_name)).setText(marker.getName());
        ((TextView) row.findViewById(R.id.row_location_address)).setText(marker.getAddress());

        return row;
    }
}
