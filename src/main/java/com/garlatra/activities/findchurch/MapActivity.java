/*
 * Builds the church finder's map page and list page in one container, finds the device's location,
 * and supplies the map and location hooks that MapActivityBase calls. The location is the newest
 * last known fix of the enabled providers, or else the first fix a one-shot listener receives.
 * Either way, requestUpdatedData is called once a location exists, and it is also called once the
 * map view is found in setUpMapIfNeeded. Each marker id the map returns is stored on its item, so
 * moveToMarker and ChurchInfoActivity's result can refer to it later.
 */
package com.garlatra.activities.findchurch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garlatra.R;
import com.garlatra.adapters.LocationArrayAdapter;
import com.garlatra.data.model.mapping.GarlatraMarker;
import com.garlatra.fragments.home.HomeSearchFragment;
import com.garlatra.helpers.MapData;
import com.garlatra.maps.StandInMapView;

import java.util.List;

/**
 * The church finder: the map (drawn by the map view) and the searchable list of the churches
 * around the device's location.
 */
public class MapActivity extends MapActivityBase {
    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * The fixed tags let onCreate find both pages again after the activity is recreated, instead
     * of adding duplicates.
     */
    private static final String FRAG_TAG_MAP = "map";
    private static final String FRAG_TAG_LIST = "list";
    /**
     * Matched in onRequestPermissionsResult to tell this request from others the activity
     * receives.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1020;

    /*****************************************
     * Local Variables
     ******************************************/

    Fragment mMapFragment;
    /**
     * Stays null until the map page's view exists; isMapSetup reports whether it has been found.
     */
    StandInMapView mMap;
    LocationManager mLocationManager;
    /**
     * Null until a fix arrives. getCurrentLocationLat and getCurrentLocationLng read it without a
     * check, so isCurrentLocationSet must be true before they are called.
     */
    Location mCurrentLocation;

    /**
     * Takes the first fix when no provider had a last known location.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The listener is registered once per enabled provider, and this call drops all of
            // those registrations at the first callback.
            mLocationManager.removeUpdates(this);
            // Fixes already sent by other providers (the passive one repeats them) are ignored.
            if (mCurrentLocation == null) {
                mCurrentLocation = location;
                // The same follow-up that updateCurrentLocation runs when a last known location
                // exists.
                requestUpdatedData();
            }
        }

        // Provider changes don't matter: only one fix is waited for.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The page holding the map view.
     */
    public static class MapViewFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.fragment_map, container, false);
        }
    }

    /*****************************************
     * Initializing
     ******************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its pages back from the fragment manager.
        FragmentManager fragMngr = getSupportFragmentManager();
        mMapFragment = fragMngr.findFragmentByTag(FRAG_TAG_MAP);
        mListFragment = (HomeSearchFragment) fragMngr.findFragmentByTag(FRAG_TAG_LIST);
        FragmentTransaction ft = fragMngr.beginTransaction();
        // Both pages are added in the same transaction, so a missing map page means the list is
        // missing too, and both are created.
        if (mMapFragment == null) {
            mMapFragment = new MapViewFragment();
            mListFragment = new HomeSearchFragment<LocationArrayAdapter>();
            ft.add(R.id.map_fragment_container, mMapFragment, FRAG_TAG_MAP);
            // Both pages sit in the same container; hiding and showing them decides which one is
            // visible.
            ft.add(R.id.map_fragment_container, mListFragment, FRAG_TAG_LIST);
        }
        // The finder opens on the map.
        ft.hide(mListFragment).commit();
        showFragment(mMapFragment);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without the permission, this call only asks for it, and the work resumes from
        // onRequestPermissionsResult.
        updateCurrentLocation();
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending listener could still set the location and request data after the
        // activity is gone.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results mean the request was interrupted. A denial does nothing, so the finder
        // stays without a location.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateCurrentLocation();
        }
    }

    /*****************************************
     * Map
     ******************************************/

    @Override
    protected void setUpMapIfNeeded() {
        // Once the view is found, later calls return at once, so requestUpdatedData runs from here
        // only once.
        if (mMap == null) {
            // The map page's view exists once the fragment manager has created it.
            mMap = (StandInMapView) findViewById(R.id.map_view);
            // Still null while the map page's view has not been created; the next call tries
            // again.
            if (mMap != null) {
                requestUpdatedData();
            }
        }
    }

    @Override
    protected boolean isMapSetup() {
        return mMap != null;
    }

    @Override
    protected void clearMap() {
        // Requires the map to be set up first, or mMap is null here.
        mMap.clear();
    }

    @Override
    protected void addMarkerToMap(MapData mapData, GarlatraMarker item) {
        // The id returned by the map is kept on the item; ChurchInfoActivity sends it back as
        // RESULT_MARKER_ID.
        item.setMarkerId(mMap.addMarker(item.getName(), item.getLatitude(), item.getLongitude()));
        mapData.addMarkerItem(item);
    }

    @Override
    protected void moveToMarker(GarlatraMarker marker) {
        // The id may belong to markers cleared since, e.g. after the screen was recreated.
        if (marker == null) {
            Toast.makeText(this, getString(R.string.map_unable_to_locate_church), Toast.LENGTH_SHORT).show();
            return;
        }
        showFragment(mMapFragment);
        // The camera moves by marker id, which must come from the current map's addMarker.
        mMap.moveCameraToMarker(marker.getMarkerId());
    }

    @Override
    public void updateCameraToShowResults() {
        mMap.setCameraToMarkers();
    }

    /*****************************************
     * Location
     ******************************************/

    /**
     * Takes the newest last known location of the enabled providers. Without one it waits for the
     * first fix, and without the location permission it asks for it first.
     */
    @Override
    protected void updateCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            return;
        }

        // Only enabled providers are listed, so a provider that is switched off is neither read
        // nor registered.
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // The newest fix wins. For example, a network fix with time 1000 replaces a GPS fix
            // with time 900. A location kept from an earlier call is only replaced by a newer one.
            if (location != null && (mCurrentLocation == null || location.getTime() > mCurrentLocation.getTime())) {
                mCurrentLocation = location;
            }
        }

        if (mCurrentLocation != null) {
            Log.d(TAG, "Location from " + mCurrentLocation.getProvider());
            requestUpdatedData();
        } else {
            // With 0 ms and 0 m as limits, the first fix from any provider arrives as soon as it
            // is available. With no enabled provider, nothing is registered and the location stays
            // unset.
            for (String provider : providers) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
            }
        }
    }

    @Override
    protected boolean isCurrentLocationSet() {
        return mCurrentLocation != null;
    }

    @Override
    protected double getCurrentLocationLat() {
        // Throws a NullPointerException when no location is set yet.
        return mCurrentLocation.getLatitude();
    }

    @Override
    protected double getCurrentLocationLng() {
        return mCurrentLocation.getLongitude();
    }
}
