/*
 * Robolectric tests of the church finder, MapActivity, opened from the home screen's find-church
 * button. Each test either sets a GPS last-known location or simulates a fix later, opens the
 * finder, and waits for the adapter to fill. It then checks result names, marker count and camera
 * latitude, the last two read by reflection from the map view's mMarkers and mCameraLat fields.
 * The cases cover search limited to checked fields, falling back to place results when the
 * churches request returns an error object or times out, an empty area, and the locate result
 * returned from the church info screen. ChurchesHandler's delay is static, so it is reset after
 * every test.
 */
package com.garlatra.church;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garlatra.AppRunner;
import com.garlatra.R;
import com.garlatra.activities.findchurch.ChurchInfoActivity;
import com.garlatra.activities.findchurch.MapActivity;
import com.garlatra.activities.findchurch.MapActivityBase;
import com.garlatra.data.model.mapping.ChurchListItem;
import com.garlatra.data.model.mapping.GarlatraMarker;
import com.garlatra.helpers.api.RestClient;
import com.garlatra.stubs.ChurchesHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChurchFinderTest {

    private static final Location TORONTO = location(43.6532, -79.3832);
    /** Churches of the stand-in's data within 50 km of TORONTO, nearest first (Hamilton is 59 km off). */
    private static final List<String> NEAR_TORONTO = Arrays.asList("Grace Community Church",
            "St. Andrew's Church", "Hope Fellowship", "Riverside Baptist Church",
            "Grace Chinese Alliance Church", "Lighthouse Church");

    /**
     * Shadow of the app's LocationManager, fetched before each test and used to set or simulate
     * locations.
     */
    private ShadowLocationManager mLocations;

    @Before
    public void grantLocation() {
        Context app = RuntimeEnvironment.getApplication();
        // Granted so the finder is allowed to read the device location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void answerPromptly() {
        // The delay lives in static state, so a slow setting would otherwise carry over into the
        // next test.
        ChurchesHandler.setDelayMillis(0);
    }

    @Test
    public void churchButtonOpensFinderListingNearbyChurchesAsMarkers() {
        MapActivity map = openFinder(TORONTO);
        assertTrue(AppRunner.waitFor(() -> map.getAdapter().getCount() > 0, 10000));

        assertEquals(NEAR_TORONTO, names(map));
        // A ChurchListItem shows the results came from the churches directory, not from the places
        // fallback.
        assertTrue(map.getAdapter().getItem(0) instanceof ChurchListItem);
        assertEquals(6, markerCount(map));
        // the camera spans the results: its centre lies between the farthest ones
        double cameraLat = ReflectionHelpers.getField(mapView(map), "mCameraLat");
        assertTrue(cameraLat > 43.4470 && cameraLat < 43.8561);
    }

    @Test
    public void searchListsMatchesByCheckedFieldsAndClearingListsAllAgain() {
        MapActivity map = openFinder(TORONTO);
        assertTrue(AppRunner.waitFor(() -> map.getAdapter().getCount() > 0, 10000));
        SearchView search = map.getSearchView();
        View searchTypes = map.findViewById(R.id.search_linear_search_type);
        // The search-type boxes stay hidden until the search view is expanded.
        assertEquals(View.GONE, searchTypes.getVisibility());

        search.setIconified(false);
        assertEquals(View.VISIBLE, searchTypes.getVisibility());
        CheckBox name = box(map, R.id.map_checkbox_search_name);
        CheckBox city = box(map, R.id.map_checkbox_search_city);
        CheckBox ministries = box(map, R.id.map_checkbox_search_specialized_ministries);
        // Name is not checked here, yet the logged filter includes name, so that box starts
        // checked.
        ministries.setChecked(true);
        city.setChecked(true);
        search.setQuery("toronto", true);

        // Submitting a query hides the boxes again.
        assertEquals(View.GONE, searchTypes.getVisibility());
        // The request and the analytics event are checked through the log lines RestClient and
        // Tracker write.
        assertTrue(logged("RestClient", "filter_by=name,city,specializedMinistries"));
        assertTrue(logged("Tracker", "category=Search, action=Map, label=toronto"));
        // Three fields searched for "toronto" give the three nearest churches.
        assertTrue(AppRunner.waitFor(() -> names(map).equals(NEAR_TORONTO.subList(0, 3)), 10000));
        assertEquals(3, markerCount(map));

        // the last checked box can't be cleared
        name.setChecked(false);
        city.setChecked(false);
        ministries.setChecked(false);
        // Name and city were cleared first, so ministries was the only box left checked and
        // clearing it is refused.
        assertTrue(ministries.isChecked());
        search.setIconified(false);
        // Searching with only ministries checked finds two churches.
        search.setQuery("youth", true);
        assertTrue(AppRunner.waitFor(() -> names(map).equals(
                Arrays.asList("Grace Community Church", "Hope Fellowship")), 10000));

        search.setIconified(false);
        // Typing and then clearing the query without submitting restores the full nearby list.
        search.setQuery("x", false);
        search.setQuery("", false);
        assertTrue(AppRunner.waitFor(() -> names(map).equals(NEAR_TORONTO), 10000));
    }

    @Test
    public void churchesErrorObjectFallsBackToPlaces() {
        // Buffalo lies outside the churches directory's region
        MapActivity map = openFinder(location(42.8900, -78.8800));
        assertTrue(AppRunner.waitFor(() -> map.getAdapter().getCount() > 0, 10000));

        assertEquals(Arrays.asList("Delaware Park Chapel", "Elmwood Grace Church"), names(map));
        // Items from the places fallback are not ChurchListItem.
        assertFalse(map.getAdapter().getItem(0) instanceof ChurchListItem);
        assertEquals("20 Delaware Ave, Buffalo", map.getAdapter().getItem(0).getAddress());
        assertEquals(2, markerCount(map));
    }

    @Test
    public void churchesTimeoutFallsBackToPlaces() {
        // no last known location: the finder waits for the first fix
        MapActivity map = openFinder(null);
        ChurchesHandler.setDelayMillis(3000);
        // The timeout is set on a RestClient built only for this call, so the test depends on it
        // applying to the finder's requests too.
        new RestClient("http://unused").setTimeout(1);
        // The first fix is what starts the search, since no last-known location was set.
        mLocations.simulateLocation(TORONTO);

        assertTrue(AppRunner.waitFor(() -> map.getAdapter().getCount() > 0, 10000));
        assertEquals(NEAR_TORONTO, names(map));
        assertFalse(map.getAdapter().getItem(0) instanceof ChurchListItem);
    }

    @Test
    public void noChurchNearbyLeavesListAndMapEmpty() {
        // inside the directory's region, 90 km from the nearest church
        MapActivity map = openFinder(location(44.3000, -78.6000));
        // the first churches answer (an empty array) has been handled
        assertTrue(AppRunner.waitFor(() -> !(boolean) ReflectionHelpers.getField(map, "isFirstLoad"), 10000));

        assertEquals(0, map.getAdapter().getCount());
        assertEquals(0, markerCount(map));
    }

    @Test
    public void chosenChurchShowsInfoAndLocateMovesMapToItsMarker() {
        MapActivity map = openFinder(TORONTO);
        assertTrue(AppRunner.waitFor(() -> map.getAdapter().getCount() > 0, 10000));
        // Switches to the list, which hides the map view.
        map.findViewById(R.id.map_list).performClick();
        assertTrue(AppRunner.waitFor(() -> !mapView(map).isShown(), 1000));
        ListView list = (ListView) map.findViewById(android.R.id.list);
        // Position 2 is Hope Fellowship, the third nearest.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        // The finder starts the info screen for a result; the intent is kept so the result can be
        // routed back.
        Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
        ChurchInfoActivity info = AppRunner.startedActivity(ChurchInfoActivity.class);
        assertEquals("Hope Fellowship", text(info, R.id.church_info_name));
        assertEquals("Denomination: Pentecostal", text(info, R.id.church_info_denomination));
        info.findViewById(R.id.church_info_button_locate).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Intent result = shadowOf(info).getResultIntent();
        // The result is delivered to the finder by hand, as the shadow does not pass it back by
        // itself.
        shadowOf(map).receiveResult(started, Activity.RESULT_OK, result);
        assertTrue(AppRunner.waitFor(() -> mapView(map).isShown(), 1000));
        GarlatraMarker hope = map.getAdapter().getItem(2);
        assertEquals(hope.getMarkerId(), result.getStringExtra(MapActivityBase.RESULT_MARKER_ID));
        // The camera centres on the chosen church's latitude, 43.6230.
        assertEquals(43.6230, (double) ReflectionHelpers.getField(mapView(map), "mCameraLat"), 1e-9);

        // a locate answer without a marker id only says so
        shadowOf(map).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(map.getString(R.string.map_unable_to_locate_church), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A null lastKnown leaves no location set, so the finder must wait for a fix.
     */
    private MapActivity openFinder(Location lastKnown) {
        if (lastKnown != null) {
            mLocations.setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        }
        AppRunner.startApp().findViewById(R.id.home_button_find_church).performClick();
        MapActivity map = AppRunner.startedActivity(MapActivity.class);
        assertNotNull("the church page opens the finder", map);
        return map;
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static List<String> names(MapActivity map) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < map.getAdapter().getCount(); i++) {
            names.add(map.getAdapter().getItem(i).getName());
        }
        return names;
    }

    private static View mapView(MapActivity map) {
        return map.findViewById(R.id.map_view);
    }

    private static int markerCount(MapActivity map) {
        // The map view keeps its markers in a private list, read by reflection.
        return ReflectionHelpers.<List<?>>getField(mapView(map), "mMarkers").size();
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True when any log line under the tag contains part.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
