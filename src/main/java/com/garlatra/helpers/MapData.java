package com.garlatra.helpers;

import android.app.Activity;

import com.garlatra.adapters.LocationArrayAdapter;
import com.garlatra.data.model.mapping.GarlatraMarker;

/**
 * Holds the markers currently on the church map. The list adapter is the store itself, so the
 * list always shows exactly the markers on the map.
 */
public class MapData {

	private final LocationArrayAdapter mAdapter;

	public MapData(Activity activity) {
		mAdapter = new LocationArrayAdapter(activity);
	}

	/**
	 * Keeps a marker that has just been drawn (it must already hold its marker id).
	 */
	public void addMarkerItem(GarlatraMarker item) {
		mAdapter.add(item);
	}

	/**
	 * Forgets every marker; the list empties with it.
	 */
	public void resetData() {
		mAdapter.clear();
	}

	public LocationArrayAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * @return The marker with that id, or null when no marker on the map has it
	 */
	public GarlatraMarker getGarlatraMarkerById(String markerId) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			GarlatraMarker marker = mAdapter.getItem(i);
			if (markerId.equals(marker.getMarkerId())) {
				return marker;
			}
		}
		return null;
	}
}
