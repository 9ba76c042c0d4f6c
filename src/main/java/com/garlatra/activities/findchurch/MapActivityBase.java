package com.garlatra.activities.findchurch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.garlatra.R;
import com.garlatra.adapters.LocationArrayAdapter;
import com.garlatra.data.model.mapping.ChurchListItem;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.mapping.GarlatraMarker;
import com.garlatra.fragments.home.HomeSearchFragment;
import com.garlatra.helpers.ActionBarHelper;
import com.garlatra.helpers.MapData;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.analytics.Analytics;
import com.garlatra.helpers.api.RestClient;
import com.garlatra.helpers.api.WPClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Provides the layout that controls what will go on the map
 * In base activity
 * We have our ListView of locations
 * Our filtering methods
 */
public abstract class MapActivityBase extends ActionBarActivity
        implements HomeSearchFragment.HomeSearchFragmentListener<LocationArrayAdapter> {

    /**
     * Request code for the church detail screen, plus the result code and extra key it answers
     * with.
     */
    public static final int REQUEST_CODE_LOCATE = 1000;
    public static final int RESULT_FAILED = 1010;
    public static final String RESULT_MARKER_ID = "RESULT_MARKER_ID";

    /*
     * JSON keys
     */
    protected static final String JSON_RESULTS = "results";
    protected static final String JSON_STATUS = "status";
    protected static final String JSON_STATUS_OK = "ok";
    protected static final String JSON_UNSUPPORTED_COUNTRY = "ERROR_UNSUPPORTED_REGION";
    protected static final String JSON_CHURCH_LIST_ITEMS = "churchListItems";

    String userCountryCode;

    protected static final String DEFAULT_SEARCH_TERM = "church";

    MapData garlatraMapData;

    protected HomeSearchFragment mListFragment;
    Fragment mVisible;
    SearchView mSearchView;
    ImageView mMapList;

    CheckBox mChurchListSearchNameCheckBox;
    CheckBox mChurchListSearchDenominationCheckBox;
    CheckBox mChurchListSearchCityCheckBox;
    CheckBox mChurchListSearchSpecializedMinistriesCheckBox;
    LinearLayout mChurchListSearchTypeLayout;

    boolean mSearched = false;
    String mSearchTerm = "";
    float pastZoom = 0;
    boolean isFirstLoad = true;
    boolean didCameraAdjust = false;
    boolean isFromFindChurch = false;

    RestClient googleApiClient;

    /**
     * Override methods for HomeSearchFragment
     */
    @Override
    public void updateActionBarTitle(String title) {
        //Do nothing we want our own name
    }

    @Override
    public String initialText() {
        // The search field opens empty.
        return "";
    }

    @Override
    public SearchView getSearchView() {
        return mSearchView;
    }

    @Override
    public void updateFilter(String filter) {
        mSearchTerm = filter;
    }

    @Override
    public void clearAdapter() {
        // Emptying the shared MapData also empties the list adapter that getAdapter returns.
        garlatraMapData.resetData();
    }

    @Override
    public void querySubmitted(String filter) {
        // The term must be stored before requestUpdatedData, because the API calls read
        // mSearchTerm when they are built.
        mSearchTerm = filter;
        mSearched = true;
        Analytics.logSearch("Map", mSearchTerm);
        //If we aren't on the list swap
        if (mVisible != mListFragment) {
            showFragment(mListFragment);
        }
        requestUpdatedData();
        mSearchView.onActionViewCollapsed();
        mSearchView.clearFocus();
        mChurchListSearchTypeLayout.setVisibility(View.GONE);
    }

    @Override
    public void queryChanged(String filter) {
        //We use this to clear our search when clear button is pressed
        if (Validation.isStringNullOrEmpty(filter) && mSearched) {
            mSearched = false;
            mSearchTerm = "";
            requestUpdatedData();
        }
    }

    @Override
    public void updateAdapter() {
        requestUpdatedData();
    }

    @Override
    public void itemSelected(Object obj) {
        // Non-Parcelable selections are ignored. The detail screen's answer comes back through
        // onActivityResult under REQUEST_CODE_LOCATE.
        if (obj instanceof Parcelable) {
            Parcelable objParcelable = (Parcelable) obj;
            Intent intent = new Intent(this, ChurchInfoActivity.class);
            intent.putExtra(ChurchInfoActivity.EXTRA_PARCELABLE_OBJECT, objParcelable);
            startActivityForResult(intent, REQUEST_CODE_LOCATE);
        }
    }

    @Override
    public LocationArrayAdapter getAdapter() {
        return garlatraMapData.getAdapter();
    }

    public void refresh() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before use so Calligraphy fonts apply to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. It enables the indeterminate progress indicator toggled
        // around each API call.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_map);
        mMapList = (ImageView) findViewById(R.id.map_list);
        mMapList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(mListFragment);
            }
        });

        CompoundButton.OnCheckedChangeListener searchTypeCheckChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    //Don't allow them to uncheck all
                    //If they aren't this one require they aren't any others
                    if (buttonView.equals(mChurchListSearchNameCheckBox)) {
                        // Unchecking a box re-checks it when none of the other three is checked,
                        // so the last checked box can't be cleared. The re-check fires this
                        // listener again with isChecked true, which does nothing, so there is no
                        // loop.
                        mChurchListSearchNameCheckBox.setChecked(!(mChurchListSearchDenominationCheckBox.isChecked()
                                        || mChurchListSearchCityCheckBox.isChecked()
                                        || mChurchListSearchSpecializedMinistriesCheckBox.isChecked())
                        );
                    }
                    //If they aren't this one require they aren't any others
                    else if (buttonView.equals(mChurchListSearchDenominationCheckBox)) {
                        mChurchListSearchDenominationCheckBox.setChecked(!(mChurchListSearchNameCheckBox.isChecked()
                                        || mChurchListSearchCityCheckBox.isChecked()
                                        || mChurchListSearchSpecializedMinistriesCheckBox.isChecked())
                        );
                    }
                    //If they aren't this one require they aren't any others
                    else if (buttonView.equals(mChurchListSearchCityCheckBox)) {
                        mChurchListSearchCityCheckBox.setChecked(!(mChurchListSearchNameCheckBox.isChecked()
                                        || mChurchListSearchDenominationCheckBox.isChecked()
                                        || mChurchListSearchSpecializedMinistriesCheckBox.isChecked())
                        );
                    }
                    //If they aren't this one require they aren't any others
                    else if (buttonView.equals(mChurchListSearchSpecializedMinistriesCheckBox)) {
                        mChurchListSearchSpecializedMinistriesCheckBox.setChecked(!(mChurchListSearchNameCheckBox.isChecked()
                                        || mChurchListSearchDenominationCheckBox.isChecked()
                                        || mChurchListSearchCityCheckBox.isChecked())
                        );
                    }
                }
            }
        };

        mChurchListSearchTypeLayout = (LinearLayout) findViewById(R.id.search_linear_search_type);
        mChurchListSearchTypeLayout.setVisibility(View.GONE);
        mChurchListSearchNameCheckBox = (CheckBox) findViewById(R.id.map_checkbox_search_name);
        mChurchListSearchNameCheckBox.setOnCheckedChangeListener(searchTypeCheckChanged);
        mChurchListSearchDenominationCheckBox = (CheckBox) findViewById(R.id.map_checkbox_search_denomination);
        mChurchListSearchDenominationCheckBox.setOnCheckedChangeListener(searchTypeCheckChanged);
        mChurchListSearchCityCheckBox = (CheckBox) findViewById(R.id.map_checkbox_search_city);
        mChurchListSearchCityCheckBox.setOnCheckedChangeListener(searchTypeCheckChanged);
        mChurchListSearchSpecializedMinistriesCheckBox = (CheckBox) findViewById(R.id.map_checkbox_search_specialized_ministries);
        mChurchListSearchSpecializedMinistriesCheckBox.setOnCheckedChangeListener(searchTypeCheckChanged);

        //Give our map data object a reference to the activity
        garlatraMapData = new MapData(this);

        //Help to show the back arrow to go back
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.tab_church_title));
        ab.setDisplayHomeAsUpEnabled(true);

            googleApiClient = new RestClient(AppSettings.baseUrl("https://maps.googleapis.com"));
            googleApiClient.setTimeout(20);

        didCameraAdjust = false;
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backwards_arrow);
    }

    /**
     * Used to set as early as possible the map view
     */
    @Override
    public void onAttachedToWindow() {
        // Runs before super so the map is prepared as early as the window allows.
        setUpMapIfNeeded();

        super.onAttachedToWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOCATE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String markerId = data.getStringExtra(RESULT_MARKER_ID);
                    // A successful result without a marker id gets the same message as
                    // RESULT_FAILED.
                    if (Validation.isStringNullOrEmpty(markerId)) {
                        Toast.makeText(this, getString(R.string.map_unable_to_locate_church), Toast.LENGTH_SHORT).show();
                    } else {
                        GarlatraMarker gMarker = garlatraMapData.getGarlatraMarkerById(markerId);
                        moveToMarker(gMarker);
                        // Set only after the camera has moved to the chosen marker.
                        isFromFindChurch = true;
                    }
                }
            } else if (resultCode == RESULT_FAILED) {
                Toast.makeText(this, getString(R.string.map_unable_to_locate_church), Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        //We add our search menu to the action bar
        mSearchView = ActionBarHelper.addSearchToMenu(
                getResources().getString(R.string.web_bible_search_hint),
                getResources().getString(R.string.web_bible_search_title),
                R.drawable.ic_action_search, getSupportActionBar(), menu, mListFragment);

        // The search-type checkboxes are shown only while the search field is open.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChurchListSearchTypeLayout.setVisibility(View.VISIBLE);
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mChurchListSearchTypeLayout.setVisibility(View.GONE);
                // Returning false lets SearchView carry on with its default close behaviour.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item that reaches here acts as back or up. A new menu item needs its own handling
        // before this call.
        onBackPressed();

        return true;
    }

    /**
     * Used to request updated data
     */
    protected void requestUpdatedData() {
        //If the map isn't ready yet real quick exit
        if (!isMapSetup() || !isCurrentLocationSet()) {
            return;
        }

        //Clear our map (should be called before any change to filter, like update search)
        clearMap();
        //Clear our adapter
        clearAdapter();

        callChurchesApi();
    }

    private void callChurchesApi() {
        setSupportProgressBarIndeterminateVisibility(true);

        WPClient.getChurches(
                getCurrentLocationLat(),
                getCurrentLocationLng(),
                buildSearchFieldsCommaList(),
                mSearchTerm,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // An object reply is only read as an error signal. An object with an
                        // "error" key starts the Google search as a backup. Any other object adds
                        // no markers.
                        if (response.has("error")) {
                            //try to call to google api as backup
                            callGoogleApi();
                        }
                        // Runs after the backup call above has been started, as well as after a
                        // normal reply.
                        setSupportProgressBarIndeterminateVisibility(false);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            // An empty array leaves the adapter untouched and skips the change
                            // notification.
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject result = response.getJSONObject(i);
                                    addMarkerToMap(garlatraMapData, new ChurchListItem(result));
                                }
                                garlatraMapData.getAdapter().notifyDataSetChanged();
                            }
                            // The camera is fitted to the results only after the first array
                            // reply, even when that reply is empty. Later searches leave the
                            // camera where the user put it. Google backup results never move the
                            // camera or clear this flag.
                            if (isFirstLoad) {
                                updateCameraToShowResults();
                                isFirstLoad = false;
                            }
                            setSupportProgressBarIndeterminateVisibility(false);
                        } catch (JSONException jsonException) {
                            // A malformed item stops the loop. Markers already added stay, but the
                            // adapter is not notified of them.
                            jsonException.printStackTrace();
                            Crashlytics.logException(jsonException);
                            setSupportProgressBarIndeterminateVisibility(false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Every failure overload funnels into one handler so the timeout fallback
                        // applies whatever the body type.
                        MapActivityBase.this.onChurchListAPIError(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MapActivityBase.this.onChurchListAPIError(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MapActivityBase.this.onChurchListAPIError(throwable);
                    }
                });
    }

    /**
     * Only a socket timeout falls back to the Google search. Any other failure just stops the
     * progress indicator, and the map stays empty.
     */
    private void onChurchListAPIError(Throwable throwable) {
        //try to call to google api as backup
        if (throwable instanceof SocketTimeoutException) {
            callGoogleApi();
        } else {
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    private void callGoogleApi() {
        setSupportProgressBarIndeterminateVisibility(true);

        String url = "/maps/api/place/nearbysearch/json";

        RequestParams params = new RequestParams();

        // required parameters
        params.put("key", "YOUR_GOOGLE_API_KEY");
        params.put("location", getCurrentLocationLat() + "," + getCurrentLocationLng());
        params.put("radius", "50000");
        // The search term is prefixed with "church ", so an empty term still searches for
        // churches. Places nearby-search reads radius in metres, so this covers 50 km.
        params.put("keyword", "church " + mSearchTerm);
        params.put("sensor", "false");  // required

        googleApiClient.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // The status is compared without regard to case. A missing status or results
                    // key throws JSONException, which is caught below. Any status other than "ok"
                    // adds nothing and only stops the indicator.
                    if (response.getString(JSON_STATUS).equalsIgnoreCase(JSON_STATUS_OK)) {
                        JSONArray results = response.getJSONArray(JSON_RESULTS);
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            addMarkerToMap(garlatraMapData, new GarlatraMarker(result));
                        }
                        garlatraMapData.getAdapter().notifyDataSetChanged();
                    }

                    setSupportProgressBarIndeterminateVisibility(false);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    Crashlytics.logException(jsonException);
                    setSupportProgressBarIndeterminateVisibility(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                //TODO HANDLE ERROR BETTER WITH A MESSAGE
                Toast.makeText(MapActivityBase.this.getApplicationContext(), "Fail: "
                        + throwable.toString(), Toast.LENGTH_SHORT).show();
                setSupportProgressBarIndeterminateVisibility(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Field names are joined in a fixed order, e.g. name and city checked gives "name,city". The
     * listener above keeps the last checked box from being cleared, so this is empty only if all
     * four start unchecked.
     */
    private String buildSearchFieldsCommaList() {
        List<String> searchFields = new ArrayList<String>();
        if (mChurchListSearchNameCheckBox.isChecked()) {
            searchFields.add("name");
        }
        if (mChurchListSearchDenominationCheckBox.isChecked()) {
            searchFields.add("denomination");
        }
        if (mChurchListSearchCityCheckBox.isChecked()) {
            searchFields.add("city");
        }
        if (mChurchListSearchSpecializedMinistriesCheckBox.isChecked()) {
            searchFields.add("specializedMinistries");
        }
        return TextUtils.join(",", searchFields);
    }

    /**
     * This is used to show the map screen or list screen based on user selection
     *
     * @param fragIn Used for sending the desired fragment
     */
    protected void showFragment(Fragment fragIn) {
        //If we aren't trying to change the fragment exit
        if (fragIn == null || fragIn == mVisible) {
            return;
        }

        // The list button is hidden while the list is showing, since it only switches to the list.
        if (fragIn == mListFragment) {
            mMapList.setVisibility(View.INVISIBLE);
        } else {
            mMapList.setVisibility(View.VISIBLE);
        }

        FragmentManager fragMngr = getSupportFragmentManager();
        FragmentTransaction ft = fragMngr.beginTransaction();
        //Animation for fading in and out
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // On the first call nothing is visible yet, so only the show is queued.
        if (mVisible != null) {
            ft.hide(mVisible);
        }
        ft.show(fragIn);
        // Updated before commit, because the commit runs asynchronously and later calls must
        // compare against the new fragment.
        mVisible = fragIn;
        ft.commit();
    }


    /*
     * Abstract methods so the map implementations can be separated out
     */

    /**
     * Used to set up the map if needed
     */
    protected abstract void setUpMapIfNeeded();

    /**
     * Used to indicate if map is ready to be used
     *
     * @return If map is ready
     */
    protected abstract boolean isMapSetup();

    /**
     * Method used to check and set our current location
     */
    protected abstract void updateCurrentLocation();

    /**
     * Used to check if our current location is set properly
     *
     * @return True if set
     */
    protected abstract boolean isCurrentLocationSet();

    /**
     * Used to get latitude value of current location
     *
     * @return Latitude value
     */
    protected abstract double getCurrentLocationLat();

    /**
     * Used to get longitude value of current location
     *
     * @return Longitude value
     */
    protected abstract double getCurrentLocationLng();

    /**
     * Allow each map type to clear the map separately
     * (Should be called before any filters update like on search)
     */
    protected abstract void clearMap();

    /**
     * Allow add marker to map logic to be done by correct map type
     *
     * @param mapData The data class that holds the markers
     * @param item    The item representing the marker
     */
    protected abstract void addMarkerToMap(MapData mapData, GarlatraMarker item);

    /**
     * Used to move to a defined marker
     */
    protected abstract void moveToMarker(GarlatraMarker marker);

    /**
     * Used to move camera to show all results
     */
    public abstract void updateCameraToShowResults();
}
