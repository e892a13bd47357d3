/*
 * Collects the inputs for a pharmacy search and opens PharmacyResogardesListActivity with them.
 * The user first gives a place, either by typing with autocomplete or by tapping the location
 * icon. Next comes a commune, taken from a list the API returns for that place, and then an
 * opening-hours choice. Each later control starts greyed and unclickable, and setCommunesEnabled,
 * setOpeningHoursEnabled and setSearchEnabled switch the controls on or off as steps complete.
 * Commune labels and codes arrive as parallel arrays. The search button sends the code at the
 * chosen index, together with the hours index.
 */
package com.obnorio.application.activity.pharmacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.SearchAutocompleteAdapter;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppState;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.LocationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class PharmacyResogardesSearchActivity extends BaseActivity {

    private static final String logTag = PharmacyResogardesSearchActivity.class.getSimpleName();

    // piwik tracking
    private static final String PIWIK_NAME = "recherche_pharmacy_de_garde";
    /**
     * Category, action and name together form the single tracking event sent when the search
     * button is pressed.
     */
    private static final String PIWIK_ACTION = "Search";
    private static final String PIWIK_CATEGORY = "recherche_pharmacy";

    private ApiClient apiClient;

    private LocationProvider location;

    private AutoCompleteTextView pharmacySearch;

    private SearchAutocompleteAdapter searchAdapter;

    /**
     * Backing list handed to the autocomplete adapter when it is built.
     */
    private ArrayList<String> pharmacyNames;

    private TextView openingHoursText;

    private LinearLayout openingHoursLayout;

    private TextView communesText;

    private LinearLayout communesLayout;

    private Button searchButton;

    /**
     * Position picked in the hours dialog, 0 to 8, as an index into openingHoursLabels, where 0 is
     * the now label. It is sent as the resogardeAjuster extra and goes back to 0 whenever the
     * hours row is disabled.
     */
    private int openingHoursIndex = 0;

    /**
     * Index into communeLabels and communeInsees for the picked commune. It is set to 0 when a
     * lookup returns a single commune.
     */
    private int communeIndex = 0;

    /**
     * Commune codes from the latest lookup, at the same positions as communeLabels. It stays null
     * until a lookup response arrives.
     */
    private String[] communeInsees;

    private String[] communeLabels;

    private String[] openingHoursLabels;

    private MenuItem resetMenuItem;

    /**
     * The API client and location provider come from the application singleton before
     * initLocationAndHours reads the device position. The layout must be set before initViews
     * looks up its views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get instance of Storage
        this.apiClient = ObnorioApplication.getInstance().getApiClient();

        // Get instance of Session
        this.location = ObnorioApplication.getInstance().getLocation();

        setContentView(R.layout.activity_pharmacy_resogardes_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.research);

        initLocationAndHours();

        // initialize UI elements
        initViews();
    }

    // init location
    private void initLocationAndHours() {
        // Warns without blocking when the position geocodes to a country code lacking FR. It then
        // builds the nine labels that the hours dialog lists by position.
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Only the first geocoder result is checked. No answer, an empty list or an address
            // with no country skips the warning, and an IOException, or a position not known yet,
            // is logged without stopping setup, so the hour labels are still built below.
            List<Address> addresses = geocoder.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null
                    && !addresses.get(0).getCountryCode().contains("FR")) {
                ToastHelper.show(this, R.string.only_in_france, getLayoutInflater(), false, Toast.LENGTH_SHORT);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(logTag, "Error when getting address from location", e);
        }

        // initialize opening hours array
        openingHoursLabels = new String[]{
                getResources().getString(R.string.resogardes_now),
                getResources().getString(R.string.resogardes_one_hour),
                getResources().getString(R.string.resogardes_two_hours),
                getResources().getString(R.string.resogardes_three_hours),
                getResources().getString(R.string.resogardes_four_hours),
                getResources().getString(R.string.resogardes_five_hours),
                getResources().getString(R.string.resogardes_six_hours),
                getResources().getString(R.string.resogardes_seven_hours),
                getResources().getString(R.string.resogardes_eight_hours)
        };
    }

    // init UI elements
    private void initViews() {
        // init pharmacy search autocomplete edit text field
        pharmacyNames = new ArrayList<>();

        pharmacySearch = findViewById(R.id.resogardes_search_pharmacy);

        searchAdapter = new SearchAutocompleteAdapter(pharmacyNames, this);

        pharmacySearch.setAdapter(searchAdapter);

        // On a suggestion pick, only the text before the first comma is kept, and if its first
        // word parses as a number only that word is shown at first. For example, '12 Rue Haute,
        // 75001 Paris' becomes '12 Rue Haute', whose first word '12' is numeric, so the field
        // shows '12'. If the adapter has cached JSON for '12 Rue Haute', the field is then set to
        // that text and its coordinates go into AppState.
        pharmacySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Relies on Double.parseDouble, so '12', '-3.5' and '1e3' count as numbers, while an
            // empty string or 'Rue' does not.
            public boolean isNumeric(String str) {

                try {
                    Double.parseDouble(str);
                }
                catch(NumberFormatException nfe) {
                    return false;
                }
                return true;

            }

        @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // set the dropdown value to input text
                String txtAddress = (String) l.getItemAtPosition(position);

                txtAddress= txtAddress.split(",")[0];

                String[] splitValue=txtAddress.split(" ");

                if(isNumeric(splitValue[0])){
                    pharmacySearch.setText(splitValue[0]);
                }else {
                    pharmacySearch.setText((txtAddress));
                }
                setProgressVisible(false);

                // The lookup key is the text before the first comma, not the full suggestion. With
                // no cached entry, the field keeps the text set above and AppState is left
                // unchanged.
                JSONObject addressJson = searchAdapter.getCachedJson(txtAddress);

                if (addressJson != null) {
                    try {
                        // set text address with complete address
                        String address = txtAddress;

                        pharmacySearch.setText(address);

                        // set last message
                        AppState.placeText = address;

                        // If "lat" or "lng" is missing, getDouble throws. placeText has already
                        // changed by then, but the coordinates have not.
                        AppState.latitude = addressJson.getDouble("lat");
                        AppState.longitude = addressJson.getDouble("lng");
                    } catch (Exception e) {
                        Log.e(logTag, e.getMessage(), e);
                    }
                }
            }
        });

        pharmacySearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Close virtual keyboard
                InputMethodManager inputMgr = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                inputMgr.hideSoftInputFromWindow(pharmacySearch.getWindowToken(), 0);
                // Returning false leaves the event unconsumed, so the editor's default action
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        pharmacySearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        pharmacySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field clears it only while it shows the my-location label or the
                // last chosen place, so a new query can be typed. Any other text is kept for
                // editing.
                if (pharmacySearch.getText().toString().equals(getResources().getString(R.string.my_location)) || pharmacySearch.getText().toString().equals(AppState.placeText)) {
                    pharmacySearch.setText("");
                }
            }
        });

        // Init opening hours elements
        openingHoursText = findViewById(R.id.resogardes_search_opening_hours_text);

        openingHoursLayout = findViewById(R.id.resogardes_search_opening_hours);

        openingHoursLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // hide keyboard
                InputMethodManager inputMgr = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                inputMgr.hideSoftInputFromWindow(pharmacySearch.getWindowToken(), 0);

                AlertDialog.Builder alt_bld = new AlertDialog.Builder(PharmacyResogardesSearchActivity.this);
                alt_bld.setTitle(R.string.opening_hours);

                // The picked row position becomes openingHoursIndex. Row 0 shows the now resource
                // directly and other rows show their own label; picking the third row, for
                // example, stores 2.
                alt_bld.setItems(openingHoursLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openingHoursText.setText(R.string.resogardes_now);
                        } else {
                            openingHoursText.setText(openingHoursLabels[which]);
                        }
                        openingHoursIndex = which;
                    }
                });

                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        });

        // Must come after setOnClickListener, which makes a view clickable. The row then stays
        // greyed, showing now with index 0, until the location icon or a commune pick enables it.
        setOpeningHoursEnabled(false);

        // init communes search
        communesText = findViewById(R.id.resogardes_search_communes_text);

        communesLayout = findViewById(R.id.resogardes_search_communes);

        communesLayout.setOnClickListener(new View.OnClickListener() {
            // doInBackground only builds the request and hands it to the asynchronous client,
            // returning null at once. The commune list is handled later, when the response handler
            // runs.
            class CommuneSearchTask extends AsyncTask<String, Void, Double> {
                protected Double doInBackground(String... params) {
                    String query = params[0];

                    RequestParams requestParams = new RequestParams();
                    // While the field shows the my-location label, the device latitude and
                    // longitude are sent in place of a text query.
                    if (query.equals(getResources().getString(R.string.my_location))) {
                        requestParams.put("latitude", String.valueOf(location.getLatitude()));
                        query = String.valueOf(location.getLongitude());
                        requestParams.put("longitude", query);
                    } else {
                        requestParams.put("query", query);
                    }

                    AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                        {
                            // Each result becomes a label 'ville(codePostal)' with its code at the
                            // same index; ville 'Lyon' and codePostal '69001', for instance, give
                            // 'Lyon(69001)'. Keys are read in order, so a missing key is logged
                            // and leaves that field and the ones after it empty, yet the entry is
                            // still added.
                            String[] communes = new String[response.length()];
                            String[] insees = new String[response.length()];

                            for (int i = 0; i < response.length(); i++) {
                                String ville = "", codePostal = "", insee = "";
                                try {
                                    ville = response.getJSONObject(i).getString("ville");
                                    codePostal = response.getJSONObject(i).getString("codePostal");
                                    insee = response.getJSONObject(i).getString("codeInsee");
                                } catch (Exception e) {
                                    Log.e(logTag, e.getMessage(), e);
                                }
                                communes[i] = ville + "(" + codePostal + ")";
                                insees[i] = insee;
                            }

                            // Both arrays are replaced together with equal lengths, which keeps
                            // labels and codes aligned by index.
                            communeLabels = communes;
                            communeInsees = insees;

                            // View changes and dialogs are posted to the main thread, because this
                            // handler was created on the AsyncTask worker thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMgr.hideSoftInputFromWindow(pharmacySearch.getWindowToken(), 0);

                                    // A single commune is chosen at once, without a dialog. Any
                                    // other count, zero included, opens a chooser listing
                                    // communeLabels.
                                    if (communeLabels.length == 1) {
                                        communesText.setText(communeLabels[0]);
                                        setOpeningHoursEnabled(true);
                                        setSearchEnabled(true);
                                        communeIndex = 0;
                                    } else {
                                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(PharmacyResogardesSearchActivity.this);
                                        alt_bld.setTitle(R.string.resogardes_communes);

                                        alt_bld.setItems(communeLabels, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                communesText.setText(communeLabels[which]);
                                                setOpeningHoursEnabled(true);
                                                setSearchEnabled(true);
                                                communeIndex = which;
                                            }
                                        });

                                        AlertDialog alertDialog = alt_bld.create();
                                        alertDialog.show();
                                    }
                                }
                            });
                        }
                    };

                    // Text lookups and coordinate lookups use the same endpoint; only the
                    // parameters differ.
                    apiClient.post("resogardes/recup.php", requestParams, responseHandler);

                    return null;
                }
            }

            public void onClick(View v) {
                CommuneSearchTask task = new CommuneSearchTask();
                // The query is whatever the field currently holds: typed text, a picked suggestion
                // or the my-location label.
                task.execute(pharmacySearch.getText().toString());
            }
        });

        // Must come after setOnClickListener, which makes a view clickable. It leaves the commune
        // row unclickable and showing its placeholder, and while that placeholder shows, the
        // search sends code '0'.
        setCommunesEnabled(false);

        // set my location button click handler
        ImageView myLocationButton = findViewById(R.id.resogardes_search_pharmacy_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Choosing the device location skips the commune step. The commune row returns to
                // its placeholder while hours and search are enabled.
                pharmacySearch.setText(R.string.my_location);
                setCommunesEnabled(false);
                setOpeningHoursEnabled(true);
                setSearchEnabled(true);
            }
        });

        // init search button
        searchButton = findViewById(R.id.resogardes_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    TrackHelper.track().event(PIWIK_CATEGORY, PIWIK_ACTION).name(PIWIK_NAME)
                            .with(ObnorioApplication.getInstance().getTracker());

                    Intent nextScreen;
                    nextScreen = new Intent(PharmacyResogardesSearchActivity.this, PharmacyResogardesListActivity.class);

                    nextScreen.putExtra("resogardesText", communesText.getText().toString());

                    nextScreen.putExtra("resogardeAjuster", openingHoursIndex);
                
                    // '0' is sent while the commune row still shows its placeholder. Otherwise the
                    // code at communeIndex from the latest lookup is sent.
                    String insee = "0";
    
                    if (!communesText.getText().toString().equals(getResources().getString(R.string.resogardes_choisir_commune))) {
                        insee = communeInsees[communeIndex];
                    }

                    nextScreen.putExtra("resogardeInsee", insee);

                    startActivity(nextScreen);
            }

        });
        // Must come after setOnClickListener above, which made the button clickable. Search stays
        // unclickable until a later step enables it.
        setSearchEnabled(false);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the bar's space in the layout, so hiding it does not shift
     * nearby views.
     */
    public void setProgressVisible(boolean visible){
        ProgressBar progressBar = findViewById(R.id.progress_bar_resogardes_search);
        progressBar.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
    }

    /**
     * Enabling while the field shows the my-location label skips the commune row and turns on
     * hours and search instead. Disabling also restores the placeholder text, which the search
     * button reads as no commune chosen.
     */
    public void setCommunesEnabled(boolean active) {
        if (active) {
            if (pharmacySearch.getText().toString().equals(getResources().getString(R.string.my_location))) {
                setOpeningHoursEnabled(true);
                setSearchEnabled(true);
                return;
            }

            communesLayout.setClickable(true);
            communesText.setTextColor(Color.BLACK);
        } else {
            communesLayout.setClickable(false);
            communesText.setText(R.string.resogardes_choisir_commune);
            communesText.setTextColor(Color.GRAY);
        }
    }

    /**
     * Disabling also resets the choice to the now label and index 0, so a greyed row never carries
     * an earlier hours choice into the search.
     */
    public void setOpeningHoursEnabled(boolean active) {
        if (active) {
            openingHoursLayout.setClickable(true);
            openingHoursText.setTextColor(Color.BLACK);
        } else {
            openingHoursLayout.setClickable(false);
            openingHoursText.setText(R.string.resogardes_now);
            openingHoursIndex = 0;
            openingHoursText.setTextColor(Color.GRAY);
        }
    }

    /**
     * Only clickability and text colour change; the click listener stays attached.
     */
    public void setSearchEnabled(boolean active) {
        if (active) {
            searchButton.setClickable(true);
            searchButton.setTextColor(Color.WHITE);
        } else {
            searchButton.setClickable(false);
            searchButton.setTextColor(Color.GRAY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reset item is built in code, and its listener returns every step to its starting
        // state.
        resetMenuItem = menu.add(R.string.reset);

        resetMenuItem.setEnabled(true);
        resetMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clearing the field and then disabling commune, hours and search gives the same
                // state that initViews leaves behind.
                pharmacySearch.setText("");
                communesText.setText(R.string.resogardes_choisir_commune);
                setCommunesEnabled(false);
                openingHoursText.setText(R.string.resogardes_now);
                openingHoursIndex = 0;
                setOpeningHoursEnabled(false);

                setSearchEnabled(false);

                // Returning false leaves the click unconsumed, so normal menu handling continues.
                return false;
            }
        });

        resetMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
