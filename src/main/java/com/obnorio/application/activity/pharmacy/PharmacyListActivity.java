/*
 * Lists pharmacies from a remote API, up to twenty per request and nearest first. A filter bar
 * toggles favourite, open and prescription flags held in static LevelCodes fields, and an advanced
 * search screen whose criteria live in AppState feeds the search mode. Every reload goes through
 * loadPharmacies: it empties the adapter, builds request parameters from those shared states and
 * from either the map centre handed in or the last known location, then posts to one of two
 * endpoints. A successful JSON array is parsed by an AsyncTask off the main thread and shown on
 * it. In choosing mode the filter bar and map item are left out, and tapping a row saves it as a
 * favourite and closes the screen; otherwise a tap opens the details screen.
 */
package com.obnorio.application.activity.pharmacy;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.ItemClickListener;
import com.obnorio.application.adapter.PharmacyListAdapter;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppState;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.LevelCodes;
import com.obnorio.application.util.LocationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class PharmacyListActivity extends BaseActivity implements AbsListView.OnScrollListener, ItemClickListener {

    private static final String TAG = PharmacyListActivity.class.getSimpleName();
    /**
     * Category, action and name of the tracking event sent when the map item is tapped.
     */
    private static final String SEARCH_EVENT_ACTION = "Search";
    private static final String MAP_MODE_EVENT_NAME = "recherche_simple_de_pharmacy_mode_carte";
    private static final String SEARCH_EVENT_CATEGORY = "recherche_pharmacy";

    /**
     * Read from the intent in readIntentExtras before setupFilterBar runs. When true, the filter
     * views are never looked up and stay null, which is why refreshFilterIcons tests this flag
     * first.
     */
    private boolean choosingPharmacy = false;
    /**
     * Set true at the end of onCreate and false in onPause; onStart stops the inactivity timer
     * only while it is true.
     */
    private boolean resumed = false;

    private PharmacyListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter at the start of each load. Its identity, not its contents, marks which
     * load is current.
     */
    private List<Pharmacy> pharmacies;
    private TextView infoMessage;
    private ProgressBar loader;
    private LocationProvider location;
    private ApiClient apiClient;

    //Filter
    private ImageView searchButton;
    private ImageView resogardeButton;
    private LinearLayout favoriteSelected;
    private LinearLayout openedSelected;
    private LinearLayout prescriptionsSelected;
    private LinearLayout resogardeBar;

    /**
     * Set only when the intent carries "latMap". The map centre then replaces the device location
     * in list requests and is passed back to the map screen by the menu item.
     */
    private boolean hasMapLocation = false;
    private double mapLat;
    private double mapLong;
    private float mapZoom;
    /**
     * Never reassigned in this class, so every request sends queryOrigin=0.
     */
    private int queryOrigin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pharmacy_list);
        setTitle(R.string.pharmacy_title);

        location = ObnorioApplication.getInstance().getLocation();
        apiClient = ObnorioApplication.getInstance().getApiClient();

        recyclerView = findViewById(R.id.pharmacy_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // This order matters: readIntentExtras creates the adapter and reads choosing mode, and
        // setupFilterBar finds the loader and message views. loadPharmacies needs all of these, so
        // it runs last.
        readIntentExtras();

        setupFilterBar();
        refreshFilterIcons();

        loadPharmacies();

        //Configure action bar
        ActionBar bar = getSupportActionBar();
        if(bar!=null){
        	bar.setDisplayHomeAsUpEnabled(true);
        }
        resumed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Choosing mode gets no map item, so it cannot leave the screen through the map.
        if (!choosingPharmacy) {
            MenuItem item = menu.add(R.string.map);
            item.setIcon(R.drawable.icon_map);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    TrackHelper.track().event(SEARCH_EVENT_CATEGORY, SEARCH_EVENT_ACTION)
                            .name(MAP_MODE_EVENT_NAME)
                            .with(ObnorioApplication.getInstance().getTracker());
                    Intent intent = new Intent(PharmacyListActivity.this, PharmacyMapActivity.class);
                    // Hands the map the list's own centre when there is one. Otherwise AppState
                    // coordinates are passed, but only when AppState.placeText is non-empty.
                    // Failing both, no position is passed.
                    if (hasMapLocation) {
                        intent.putExtra("latMap", mapLat);
                        intent.putExtra("longMap", mapLong);
                        intent.putExtra("zoomMap", mapZoom);
                    } else if (!AppState.placeText.isEmpty()) {
                        intent.putExtra("latMap", Double.valueOf(AppState.latitude));
                        intent.putExtra("longMap", Double.valueOf(AppState.longitude));
                    }

                    startActivity(intent);

                    //Close activity
                    finish();

                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void readIntentExtras() {
        // Defaults to false, so any launch without the extra shows the normal filtered list.
        choosingPharmacy = getIntent().getBooleanExtra("choose_a_pharmacy", false);
        pharmacies = new ArrayList<>();
        adapter = new PharmacyListAdapter(this, pharmacies, choosingPharmacy, this);

        recyclerView.setAdapter(adapter);

        // Only "latMap" is tested; if "longMap" or "zoomMap" is absent, it reads as 0.
        if (getIntent().hasExtra("latMap")) {
            hasMapLocation = true;
            mapLat = getIntent().getDoubleExtra("latMap", 0);
            mapLong = getIntent().getDoubleExtra("longMap", 0);
            mapZoom = getIntent().getFloatExtra("zoomMap", 0);
        }
    }

    private void setupFilterBar() {
        if (choosingPharmacy) {
            LinearLayout filterBar = findViewById(R.id.pharmacies_list_filter_bar);
            filterBar.setVisibility(View.GONE);
        } else {
            //Resogarde
            resogardeBar = findViewById(R.id.filter_bar_resogarde);
            // The resogarde bar is made visible only outside choosing mode.
            resogardeBar.setVisibility(View.VISIBLE);

            // Resogarde
            resogardeButton = findViewById(R.id.filter_bar_resogarde_button);
            resogardeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PharmacyListActivity.this, PharmacyResogardesSearchActivity.class);
                    PharmacyListActivity.this.startActivity(intent);
                }
            });

            //Search
            searchButton = findViewById(R.id.filter_bar_search_button);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PharmacyListActivity.this, PharmacyAdvancedSearchActivity.class);
                    // Request code 501 pairs with result code 502 in onActivityResult; any other
                    // result is ignored there.
                    startActivityForResult(intent, 501);
                }
            });

            //Favorite
            favoriteSelected = findViewById(R.id.filter_bar_favorite_selected);
            FrameLayout favoriteLayout = findViewById(R.id.filter_bar_favorite_layout);
            favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // (x + 1) % 2 flips the flag between 0 and 1 (0 → 1, 1 → 0). The field is
                    // static, so the choice outlives this activity instance.
                    LevelCodes.filterFavorite = (LevelCodes.filterFavorite + 1) % 2;
                    // A fresh list comes before the reload, so a response still in flight for the
                    // previous filter no longer matches and is dropped.
                    pharmacies = new ArrayList<>();

                    loadPharmacies();
                    refreshFilterIcons();
                }
            });

            //Opened
            openedSelected = findViewById(R.id.filter_bar_opened_selected);
            FrameLayout openedLayout = findViewById(R.id.filter_bar_opened_layout);
            openedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LevelCodes.filterOpen = (LevelCodes.filterOpen + 1) % 2;
                    pharmacies = new ArrayList<>();

                    loadPharmacies();
                    refreshFilterIcons();
                }
            });

            //Prescriptions
            prescriptionsSelected = findViewById(R.id.filter_bar_prescriptions_selected);
            FrameLayout prescriptionsLayout = findViewById(R.id.filter_bar_prescriptions_layout);
            prescriptionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LevelCodes.filterPrescription = (LevelCodes.filterPrescription + 1) % 2;
                    pharmacies = new ArrayList<>();

                    loadPharmacies();
                    refreshFilterIcons();
                }
            });
        }

        //Request view
        loader = findViewById(R.id.pharmacies_list_loader);
        infoMessage = findViewById(R.id.pharmacies_list_info_message);

        //No network available
        if (!AppUtils.isNetworkAvailable(this)) {
            loader.setVisibility(View.GONE);
            infoMessage.setText(R.string.get_pharmacies_list);
        }
    }

    /**
     * Each "selected" overlay is visible while its flag is nonzero. The whole body is skipped in
     * choosing mode, where these views were never looked up.
     */
    private void refreshFilterIcons() {
        if (!choosingPharmacy) {
            // Search icon
            if(AppState.searchActive){
                searchButton.setImageResource(R.drawable.button_search_selected_states);
            }else{
                searchButton.setImageResource(R.drawable.button_search_states);
            }

            // Favorite icon
            if (LevelCodes.filterFavorite == 0) {
                favoriteSelected.setVisibility(View.GONE);
            } else {
                favoriteSelected.setVisibility(View.VISIBLE);
            }

            // Opened icon
            if (LevelCodes.filterOpen == 0) {
                openedSelected.setVisibility(View.GONE);
            } else {
                openedSelected.setVisibility(View.VISIBLE);
            }

            //Prescription icon
            if (LevelCodes.filterPrescription == 0) {
                prescriptionsSelected.setVisibility(View.GONE);
            } else {
                prescriptionsSelected.setVisibility(View.VISIBLE);
            }
        }

    }

    private void loadPharmacies() {
        // Callers pass a fresh empty list here, so the old rows disappear while the request runs.
        adapter.setPharmacies(pharmacies);
        adapter.notifyDataSetChanged();

        loader.setVisibility(View.VISIBLE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText(R.string.loading);

        // Calls the API
        RequestParams params = AppUtils.buildRequestParams(this);
        // The request asks for at most 20 results.
        params.put("limit", "20");
        params.put("queryOrigin", String.valueOf(queryOrigin));
        if(LevelCodes.filterFavorite == 1){
            params.put("filter_favorite", Pharmacy.getAllIds());
        }

        if(LevelCodes.filterOpen == 1){
            params.put("filter_open", "1");
        }

        if(LevelCodes.filterPrescription == 1){
            params.put("filter_prescription", "1");
        }

        Log.d("intent", getIntent().toString());

        // Each load has a list of its own (the callers replace the field first), which tells the
        // last load from the ones it overtook.
        final List<Pharmacy> loading = pharmacies;
        AsyncJsonResponseHandler response = new AsyncJsonResponseHandler() {
            
            // Both failure overloads, one for a text body and one for a JSON object body, do the
            // same thing: show an error toast, hide the loader and message, and log the error.
            @Override
            public void onFailure(int statusCode, Header[] headers, String json, Throwable error) {
                ToastHelper.showToast(PharmacyListActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                loader.setVisibility(View.GONE);
                infoMessage.setVisibility(View.GONE);

                Log.e(TAG, "Error when getting pharmacy list", error);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                ToastHelper.showToast(PharmacyListActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                loader.setVisibility(View.GONE);
                infoMessage.setVisibility(View.GONE);

                Log.e(TAG, "Error when getting pharmacy list", throwable);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                // JSON parsing runs off the main thread. The result is shown in onPostExecute,
                // unless a later load has started meanwhile.
                if (loading == pharmacies) {
                    new LoadPharmaciesTask().execute(json);
                }
            }
        };

        // Choosing mode rebuilds the parameters from scratch. This drops the toggled filters and
        // always uses the last known location with the prescription filter.
        if (choosingPharmacy) {
        	params = AppUtils.buildRequestParams(this);
        	params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
            params.put("limit", "20");
            params.put("queryOrigin", String.valueOf(queryOrigin));
        	params.put("filter_prescription", "1"); //Filter by prescription
            // In choosing mode the list always comes from the plain list endpoint.
            apiClient.postOffimobile("pharmacy_list.php", params, response);
        } else {
            // Advanced search sends the criteria kept in AppState under these parameter names. Its
            // position comes from the map centre, or from AppState coordinates when placeText is
            // non-empty, or is left out.
            if(AppState.searchActive){
                if(hasMapLocation){
                    params.put("lat", String.valueOf(mapLat));
                    params.put("long", String.valueOf(mapLong));
                } else if (AppState.placeText.length() > 0) {
                    params.put("lat", String.valueOf(AppState.latitude));
                    params.put("long", String.valueOf(AppState.longitude));
                }

                params.put("schedule", AppState.openingHoursId);
                params.put("service", AppState.serviceId);
                params.put("speciality", AppState.specialityId);
                params.put("speaklanguage", AppState.languageId);
                // mode=list separates this request from the same endpoint's other uses; the map
                // screen is not shown here.
                params.put("mode", "list");

                apiClient.postOffimobile("pharmacy_advanced_search.php", params, response);
            }else{
                if(hasMapLocation){
                    params.put("lat", String.valueOf(mapLat));
                    params.put("long", String.valueOf(mapLong));
                }else{
                    // The plain list falls back to the last known location when no map centre was
                    // handed over.
                    params.put("lat", String.valueOf(location.getLatitude()));
                    params.put("long", String.valueOf(location.getLongitude()));
                }

                apiClient.postOffimobile("pharmacy_list.php", params, response);
            }
        }
    }

    /**
     * The row's Model is cast to Pharmacy, so the adapter must hold only Pharmacy items.
     */
    @Override
    public void onItemClick(int position, Model item) {
        Pharmacy pharmacy = (Pharmacy) item;
        if (choosingPharmacy) {
    		// In choosing mode the pick is stored as a favourite row, and the screen closes
    		// without calling setResult.
    		pharmacy.favorite = true;
    		pharmacy.save();
    		
        	finish();
        } else {
        	Intent intent = new Intent(PharmacyListActivity.this, PharmacyDetailsActivity.class);
        	Bundle bundle = new Bundle();
        	// The details screen reads this exact key and casts it back to Pharmacy.
        	bundle.putSerializable("pharmacy", pharmacy);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the advanced search screen
        if (requestCode == 501 && resultCode == 502) {
            if (LevelCodes.filterFavorite == 1) {
                if (adapter.getPharmacies().isEmpty()) {
                    refreshFilterIcons();
                    pharmacies = new ArrayList<>();
                } else {
                    return;
                }
            } else {
                refreshFilterIcons();
                pharmacies = new ArrayList<>();
            }

            loadPharmacies();
        }
    }

    /**
     * Both scroll callbacks exist only to satisfy AbsListView.OnScrollListener and do nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The base screen's pause has started a timer already: stopped first, or it would run on
        // unseen while the user is back on this screen.
        ((ObnorioApplication) getApplication()).stopInactivityTimer();
        ((ObnorioApplication) getApplication()).startInactivityTimer();

        // Cleared so that onStart, on the way back, leaves the inactivity timer running.
        resumed = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Favorites may have changed while away
        if (LevelCodes.filterFavorite == 1) {
            pharmacies = new ArrayList<>();
            loadPharmacies();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so list requests use the latest known location.
        location = ObnorioApplication.getInstance().getLocation();

        // On the start right after onCreate, resumed is already true, so the timer is stopped
        // then.
        if (resumed) {
            ((ObnorioApplication) getApplication()).stopInactivityTimer();
        }
    }

    /**
     * Parses on a background thread and shows the result in onPostExecute on the main thread,
     * touching the activity's views only there.
     */
    private class LoadPharmaciesTask extends AsyncTask<JSONArray, Void, List<Pharmacy>> {

        @Override
		protected List<Pharmacy> doInBackground(JSONArray... json) {
            // Only json[0] is read; any other arguments are ignored.
            return parsePharmacies(json);
        }

        @Override
        protected void onPostExecute(List<Pharmacy> pharmacies) {
            showPharmacies(pharmacies);
        }

        protected List<Pharmacy> parsePharmacies(JSONArray... json) {
            // Keyed by distance, so results come out nearest first. Pharmacies at the same
            // distance share their entry, in the server's order.
            TreeMap<Double, List<Pharmacy>> map = new TreeMap<>();
            try {
                // An exception stops parsing at that element but keeps the earlier ones; a failure
                // at index 5 still shows elements 0 to 4.
                for (int i = 0; i < json[0].length(); i++) {
                    JSONObject o = json[0].getJSONObject(i);
                    Pharmacy p = Pharmacy.fromJson(o);

                    // Distances 1.2, 0.5 and 1.2 give two keys: [0.5] → first pharmacy shown, then
                    // [1.2] → the other two in server order.
                    if (!map.containsKey(p.distance)) {
                        map.put(p.distance, new ArrayList<Pharmacy>());
                    }
                    map.get(p.distance).add(p);

                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // A list of this load's own: the one the adapter shows is only replaced, on the main
            // thread, once it is complete.
            List<Pharmacy> pharmacies = new ArrayList<>();
            // TreeMap iterates keys in ascending order, so this flattening keeps the nearest-first
            // order.
            for (Double key : map.keySet()) {
                pharmacies.addAll(map.get(key));
            }

            return pharmacies;
        }

        protected void showPharmacies(List<Pharmacy> pharmacies) {
            loader.setVisibility(View.GONE);

            // An empty result leaves the adapter empty and keeps the message visible with
            // no_pharmacies in place of the loading text.
            if (!pharmacies.isEmpty()) {
                infoMessage.setVisibility(View.GONE);
                // The adapter now holds this task's list, while the pharmacies field still holds
                // the load marker set before the request.
                adapter.setPharmacies(pharmacies);
                adapter.notifyDataSetChanged();

                // Fade-in animation
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1000);
                animation.setInterpolator(new DecelerateInterpolator());
                // setFillAfter keeps the list at full opacity once the one-second fade ends.
                animation.setFillAfter(true);
                recyclerView.startAnimation(animation);
            } else {
                infoMessage.setText(R.string.no_pharmacies);
            }
        }
    }

}
