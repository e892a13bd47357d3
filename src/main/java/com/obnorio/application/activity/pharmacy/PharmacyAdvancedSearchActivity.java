/*
 * Screen for setting advanced pharmacy search filters: a place typed with Places autocomplete, a
 * region, and four server-supplied lists (opening hours, services, specialities, languages).
 * onCreate wires things in order: restoreSelections copies saved picker indexes from the static
 * AppState, setupViews builds the listeners and guesses a region by reverse geocoding, and
 * loadSearchOptions fetches the list options, which parseOptions turns into parallel label and id
 * arrays. The search button writes the chosen indexes, ids, place text and coordinates back into
 * AppState and closes the screen with result 502. Longer place text is first resolved by
 * GeocodeTask, which finishes the screen only when geocoding raised no error.
 */
package com.obnorio.application.activity.pharmacy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.PlaceAutocompleteAdapter;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.AppState;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.LocationProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmacyAdvancedSearchActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag taken from the autocomplete adapter's class name, so these log lines share that
     * adapter's tag.
     */
    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();

    /**
     * Fixed bounds handed to PlaceAutocompleteAdapter along with the country filter; the region
     * choice never changes them.
     */
    private static final LatLngBounds SEARCH_BOUNDS = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    /**
     * Built once in setupViews; its country filter comes from getCountryCode2 at that moment.
     */
    private PlaceAutocompleteAdapter placesAdapter;
    /**
     * Null until onCreateOptionsMenu runs, which is why several callers check it before use.
     */
    private MenuItem resetMenuItem;
    private LocationProvider location;
    private ApiClient apiClient;
    private TextView regionsText, openingHoursText, servicesText, specialitiesText, languagesText;
    private AutoCompleteTextView pharmacyInput;
    /**
     * For each of the four server lists, the labels and ids arrays are parallel: labels[i] is
     * shown in the picker and ids[i] is what a search stores. regionLabels starts empty and is
     * filled in onCreate.
     */
    private String[] openingHoursLabels, languagesLabels, specialitiesLabels, servicesLabels,
            regionLabels = new String[0], openingHoursIds, languagesIds, specialitiesIds, servicesIds;
    /**
     * Current picker positions. For the four server lists, 0 means no filter. regionIndex indexes
     * regionLabels, where 1 is France, so the default is France.
     */
    private int openingHoursIndex = 0, servicesIndex = 0, specialitiesIndex = 0, languagesIndex = 0, regionIndex = 1;

    /**
     * Receives the result of the getPlaceById request started when an autocomplete suggestion is
     * picked. It writes the place's coordinates straight into AppState.
     */
    private OnSuccessListener<? super PlaceBufferResponse> placeSuccessListener = new OnSuccessListener<PlaceBufferResponse>() {
        @Override
        public void onSuccess(PlaceBufferResponse places) {
            // Only the first place in the response is used. Its address is kept in
            // AppState.placeText so a later tap on the field recognises it and clears it.
            final Place place = places.get(0);
            // Hides the progress bar in case it is showing when the place details arrive.
            showProgress(false);
            // The address is passed through Html.fromHtml before being shown, so any markup in it
            // is rendered rather than displayed literally.
            pharmacyInput.setText(Html.fromHtml(place.getAddress().toString()));
            pharmacyInput.clearFocus();
            AppState.placeText = place.getAddress().toString();
            AppState.latitude = place.getLatLng().latitude;
            AppState.longitude = place.getLatLng().longitude;
        }
    };

    /**
     * A failed place lookup is only logged: the field keeps the suggestion text and AppState is
     * not touched.
     */
    private OnFailureListener placeFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Place query did not complete.", e);
        }
    };

    /**
     * Fills the label and id arrays from the options reply. It reads the schedules, services,
     * specialities and languages arrays, each holding objects with label and id. If a key is
     * missing, a JSONException is logged and the rest is skipped, so lists parsed before the
     * failure stay filled and later ones keep their previous values. Example: services
     * [{id:"0",label:"Any"},{id:"7",label:"Delivery"}] gives servicesLabels {"Any","Delivery"} and
     * servicesIds {"0","7"}.
     */
    private void parseOptions(JSONObject object) {
        try {
            JSONArray openingHours = object.getJSONArray("schedules");
            JSONArray services = object.getJSONArray("services");
            JSONArray specialities = object.getJSONArray("specialities");
            JSONArray languages = object.getJSONArray("languages");
            // Both arrays are sized from the same JSON array, so a label and its id always share
            // an index.
            openingHoursLabels = new String[openingHours.length()];
            openingHoursIds = new String[openingHours.length()];
            for (int i = 0; i < openingHours.length(); i++) {
                openingHoursLabels[i] = openingHours.getJSONObject(i).getString("label");
                openingHoursIds[i] = openingHours.getJSONObject(i).getString("id");
            }
            servicesLabels = new String[services.length()];
            servicesIds = new String[services.length()];
            for (int i = 0; i < services.length(); i++) {
                servicesLabels[i] = services.getJSONObject(i).getString("label");
                servicesIds[i] = services.getJSONObject(i).getString("id");
            }
            specialitiesLabels = new String[specialities.length()];
            specialitiesIds = new String[specialities.length()];
            for (int i = 0; i < specialities.length(); i++) {
                specialitiesLabels[i] = specialities.getJSONObject(i).getString("label");
                specialitiesIds[i] = specialities.getJSONObject(i).getString("id");
            }
            languagesLabels = new String[languages.length()];
            languagesIds = new String[languages.length()];
            for (int i = 0; i < languages.length(); i++) {
                languagesLabels[i] = languages.getJSONObject(i).getString("label");
                languagesIds[i] = languages.getJSONObject(i).getString("id");
            }
            // Each saved picker index must still be within the freshly parsed array, or the lookup
            // throws.
            if (AppState.searchActive) {
                // Index 0 is the no-filter entry, so only a real choice replaces the picker's
                // default title.
                if (AppState.openingHoursIndex > 0) {
                    openingHoursText.setText(openingHoursLabels[AppState.openingHoursIndex]);
                }
                if (AppState.servicesIndex > 0) {
                    servicesText.setText(servicesLabels[AppState.servicesIndex]);
                }
                if (AppState.specialitiesIndex > 0) {
                    specialitiesText.setText(specialitiesLabels[AppState.specialitiesIndex]);
                }
                if (AppState.languagesIndex > 0) {
                    languagesText.setText(languagesLabels[AppState.languagesIndex]);
                }
                // Unlike the other pickers, region 0 (Belgium) is a real choice, so any
                // non-negative index is shown, and taken back from the device position's region.
                if (AppState.regionIndex >= 0) {
                    regionsText.setText(regionLabels[AppState.regionIndex]);
                    regionIndex = AppState.regionIndex;
                }

                // The options request is sent from onCreate, so the reply may arrive before
                // onCreateOptionsMenu, which then enables reset itself.
                if (resetMenuItem != null) {
                    resetMenuItem.setEnabled(true);
                }
            }
        } catch (JSONException e) {
            // The screen stays usable after a parse error, but any list that was never filled
            // stays null.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Copies the saved indexes into the fields, so that pressing search without opening a picker
     * keeps the earlier choices. The picker captions themselves are restored later, in
     * parseOptions, once the labels are known.
     */
    private void restoreSelections() {
        this.openingHoursIndex = AppState.openingHoursIndex;
        this.servicesIndex = AppState.servicesIndex;
        this.specialitiesIndex = AppState.specialitiesIndex;
        this.languagesIndex = AppState.languagesIndex;
        this.regionIndex = AppState.regionIndex;
    }

    /**
     * Binds every view on the screen and attaches its listener. It reads the location field for
     * the reverse geocode, so onCreate must set location before calling it. The label arrays used
     * by the four list pickers are only filled when the options reply arrives.
     */
    private void setupViews() {
        pharmacyInput = findViewById(R.id.advanced_search_pharmacy);
        // The autocomplete is limited to cities in the country code that getCountryCode2 derives
        // from regionIndex. At this point regionIndex is still the restored value, because the
        // reverse geocode further down runs afterwards and does not rebuild the filter.
        AutocompleteFilter filter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .setCountry(getCountryCode2())
                .build();
        placesAdapter = new PlaceAutocompleteAdapter(this, android.R.layout.simple_list_item_1, SEARCH_BOUNDS, filter);
        pharmacyInput.setAdapter(placesAdapter);
        pharmacyInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Turns the tapped row position into the suggestion's place id, then asks the
                // Places geo data client for that place's details.
                final String placeID = String.valueOf(placesAdapter.getPredictionAt(i).key);
                Places.getGeoDataClient(getApplicationContext()).getPlaceById(placeID)
                        .addOnSuccessListener(placeSuccessListener)
                        .addOnFailureListener(placeFailureListener);
            }
        });
        pharmacyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard on any editor action. Returning false leaves the action to
                // the view's default handling.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pharmacyInput.getWindowToken(), 0);
                return false;
            }
        });
        pharmacyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text triggers a refresh. Clearing the field does not disable
                // reset through this listener, and nothing is done before the menu exists.
                if (pharmacyInput.getText().length() > 0 && resetMenuItem != null) {
                    updateResetButton();
                }
            }
        });
        pharmacyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field clears it when it shows either the my-location label or the
                // last stored place, so a new place can be typed without deleting the old one
                // first.
                if (pharmacyInput.getText().toString().equals(getResources().getString(R.string.my_location))
                        || pharmacyInput.getText().toString().equals(AppState.placeText)) {
                    pharmacyInput.setText("");
                }
            }
        });
        // Restore previous search preferences
        if (AppState.searchActive) {
            // Shows the saved place, or the my-location label if that was stored.
            pharmacyInput.setText(AppState.placeText);
        }
        // Current location
        ImageView locationImage = findViewById(R.id.advanced_search_pharmacy_my_location);
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the localized my-location label in the field. The search button treats that
                // exact text as a request to use the device coordinates.
                pharmacyInput.setText(R.string.my_location);
                updateResetButton();
            }
        });
        // Opening hours
        openingHoursText = findViewById(R.id.advanced_search_opening_hours_text);
        LinearLayout openingHoursLayout = findViewById(R.id.advanced_search_opening_hours);
        openingHoursLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pharmacyInput.getWindowToken(), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(PharmacyAdvancedSearchActivity.this);
                builder.setTitle(R.string.opening_hours);
                // Items come from openingHoursLabels, which is filled by parseOptions.
                builder.setItems(openingHoursLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry 0 means no filter, so the picker shows its generic title again
                        // instead of the entry's label.
                        if (which == 0) {
                            openingHoursText.setText(R.string.opening_hours);
                        } else {
                            openingHoursText.setText(openingHoursLabels[which]);
                        }
                        openingHoursIndex = which;
                        updateResetButton();
                    }
                });
                builder.create().show();
            }
        });
        // Regions
        regionsText = findViewById(R.id.advanced_search_regions_text);
        // Reverse geocoding runs here, while the views are being set up, using the coordinates
        // held by LocationProvider.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Picks the default region from the device position's country code. When the lookup
            // returns nothing or an address with no country, or throws IOException, or the
            // position is not known yet, the restored regionIndex and the label text stay
            // unchanged. Any code not listed below falls back to France.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // Only the first address is examined. Example: country code "RE" sets regionIndex 8,
            // which is regionLabels[8] in onCreate, the Réunion label. Each branch below pairs an
            // index with the label at that index.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                String code = addresses.get(0).getCountryCode();
                if (code.contains("GF")) {
                    regionIndex = 3; // French Guiana
                    regionsText.setText(R.string.region_guiana);
                } else if (code.contains("GP")) {
                    regionIndex = 2; // Guadeloupe
                    regionsText.setText(R.string.region_guadeloupe);
                } else if (code.contains("MQ")) {
                    regionIndex = 5; // Martinique
                    regionsText.setText(R.string.region_martinique);
                } else if (code.contains("RE")) {
                    regionIndex = 8; // Reunion
                    regionsText.setText(R.string.region_reunion);
                } else if (code.contains("PF")) {
                    regionIndex = 7; // French Polynesia
                    regionsText.setText(R.string.region_polynesia);
                } else if (code.contains("TF")) {
                    regionIndex = 11; // French Southern and Antarctic Lands
                    regionsText.setText(R.string.region_sudantarctic);
                } else if (code.contains("NC")) {
                    regionIndex = 6; // New Caledonia
                    regionsText.setText(R.string.region_newcaledonia);
                } else if (code.contains("BL")) {
                    regionIndex = 9; // Saint Barthelemy
                    regionsText.setText(R.string.region_saintbarthelemy);
                } else if (code.contains("MF")) {
                    regionIndex = 10; // Saint Martin
                    regionsText.setText(R.string.region_saintmartin);
                } else if (code.contains("WF")) {
                    regionIndex = 12; // Wallis and Futuna
                    regionsText.setText(R.string.region_wallisfutuna);
                } else if (code.contains("BE")) {
                    regionIndex = 0; // Belgium
                    regionsText.setText(R.string.region_belgium);
                } else if (code.contains("LU")) {
                    regionIndex = 4; // Luxembourg
                    regionsText.setText(R.string.region_luxembourg);
                } else { // Default
                    regionIndex = 1; // France
                    regionsText.setText(R.string.region_france);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException is caught along with IOException, because Geocoder rejects
            // out-of-range coordinates that way.
            Log.e(TAG, e.getMessage(), e);
        }
        final LinearLayout regionLayout = findViewById(R.id.advanced_search_regions);
        regionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pharmacyInput.getWindowToken(), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(PharmacyAdvancedSearchActivity.this);
                builder.setTitle(R.string.choose_region);
                // Region labels come from resources in onCreate, so this picker works before the
                // options reply arrives.
                builder.setItems(regionLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 0) {
                            regionsText.setText(R.string.choose_region);
                        } else {
                            regionsText.setText(regionLabels[which]);
                        }
                        // updateResetButton does not look at regionIndex, so changing only the
                        // region leaves the reset item as it was.
                        regionIndex = which;
                        updateResetButton();
                    }
                });
                builder.create().show();
            }
        });
        // Services
        servicesText = findViewById(R.id.advanced_search_services_text);
        LinearLayout servicesLayout = findViewById(R.id.advanced_search_services);
        servicesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pharmacyInput.getWindowToken(), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(PharmacyAdvancedSearchActivity.this);
                builder.setTitle(R.string.services_offered);
                // Same index-0 rule as the opening-hours picker: entry 0 restores the title and
                // means no filter.
                builder.setItems(servicesLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            servicesText.setText(R.string.services_offered);
                        } else {
                            servicesText.setText(servicesLabels[which]);
                        }
                        servicesIndex = which;
                        updateResetButton();
                    }
                });
                builder.create().show();
            }
        });
        // Specialities
        specialitiesText = findViewById(R.id.advanced_search_specialities_text);
        LinearLayout specialitiesLayout = findViewById(R.id.advanced_search_specialities);
        specialitiesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pharmacyInput.getWindowToken(), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(PharmacyAdvancedSearchActivity.this);
                builder.setTitle(R.string.specialities);
                // Same index-0 rule: entry 0 shows the generic specialities title.
                builder.setItems(specialitiesLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            specialitiesText.setText(R.string.specialities);
                        } else {
                            specialitiesText.setText(specialitiesLabels[which]);
                        }
                        specialitiesIndex = which;
                        updateResetButton();
                    }
                });
                builder.create().show();
            }
        });
        // Languages
        languagesText = findViewById(R.id.advanced_search_languages_text);
        LinearLayout languagesLayout = findViewById(R.id.advanced_search_languages);
        languagesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pharmacyInput.getWindowToken(), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(PharmacyAdvancedSearchActivity.this);
                builder.setTitle(R.string.languages_spoken);
                // Same index-0 rule for languages.
                builder.setItems(languagesLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            languagesText.setText(R.string.languages_spoken);
                        } else {
                            languagesText.setText(languagesLabels[which]);
                        }
                        languagesIndex = which;
                        // This picker enables reset directly, whatever entry was picked, instead
                        // of calling updateResetButton.
                        resetMenuItem.setEnabled(true);
                    }
                });
                builder.create().show();
            }
        });
        // Launch search
        Button searchAdvancedButton = findViewById(R.id.advanced_search_button);
        // Saves the choices into AppState and leaves the screen. Each list stores its index and
        // the matching id, or index 0 and id "0" when there is no filter. Example: servicesIndex 3
        // stores servicesIds[3]. Place handling has three cases: the exact my-location label uses
        // the device coordinates; text longer than two characters is geocoded in the background;
        // anything shorter is stored as the my-location label with the device coordinates.
        searchAdvancedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (openingHoursIndex > 0) {
                    AppState.openingHoursIndex = openingHoursIndex;
                    AppState.openingHoursId = openingHoursIds[openingHoursIndex];
                } else {
                    AppState.openingHoursIndex = 0;
                    AppState.openingHoursId = "0";
                }
                if (servicesIndex > 0) {
                    AppState.servicesIndex = servicesIndex;
                    AppState.serviceId = servicesIds[servicesIndex];
                } else {
                    AppState.servicesIndex = 0;
                    AppState.serviceId = "0";
                }
                if (specialitiesIndex > 0) {
                    AppState.specialitiesIndex = specialitiesIndex;
                    AppState.specialityId = specialitiesIds[specialitiesIndex];
                } else {
                    AppState.specialitiesIndex = 0;
                    AppState.specialityId = "0";
                }
                if (languagesIndex > 0) {
                    AppState.languagesIndex = languagesIndex;
                    AppState.languageId = languagesIds[languagesIndex];
                } else {
                    AppState.languagesIndex = 0;
                    AppState.languageId = "0";
                }
                AppState.regionIndex = regionIndex;
                // searchActive marks that saved search preferences exist. restoreSelections,
                // parseOptions, setupViews and the reset menu all use it to decide whether to
                // restore the previous search. Because regionIndex is normally 0 or more, the
                // region term usually makes this true on its own.
                AppState.searchActive = openingHoursIndex > 0 || servicesIndex > 0 || specialitiesIndex > 0 ||
                        languagesIndex > 0 || regionIndex >= 0 || pharmacyInput.getText().toString().length() > 2;
                // Only the exact my-location string counts here. Text filled in from an
                // autocomplete pick is longer than two characters, so it also goes through
                // GeocodeTask.
                if (pharmacyInput.getText().toString().equals(getResources().getString(R.string.my_location))) {
                    AppState.placeText = pharmacyInput.getText().toString();
                } else if (pharmacyInput.getText().toString().length() > 2) {
                    // The return skips the finish below; GeocodeTask ends the screen itself once
                    // geocoding completes without an error.
                    new GeocodeTask(PharmacyAdvancedSearchActivity.this).execute(pharmacyInput.getText().toString());
                    return;
                } else {
                    AppState.placeText = getResources().getString(R.string.my_location);
                }
                // The my-location and short-text cases both take the current device position.
                AppState.latitude = location.getLatitude();
                AppState.longitude = location.getLongitude();
                finish();
            }
        });
    }

    /**
     * Enables reset when any of the four list pickers holds a choice or the place field has text,
     * and disables it otherwise. It dereferences resetMenuItem, so it needs onCreateOptionsMenu to
     * have run.
     */
    private void updateResetButton() {
        if (openingHoursIndex == 0 && servicesIndex == 0 && specialitiesIndex == 0 && languagesIndex == 0
                && pharmacyInput.getText().toString().length() == 0) {
            resetMenuItem.setEnabled(false);
        } else {
            resetMenuItem.setEnabled(true);
        }
    }

    /**
     * Posts the common request parameters built by AppUtils to the options endpoint through the
     * shared ApiClient. Only success is handled, so a failed request leaves the label arrays null.
     */
    private void loadSearchOptions() {
        RequestParams params = AppUtils.buildRequestParams(this);
        AsyncJsonResponseHandler jsonResponseHandler = new AsyncJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parseOptions(response);
            }
        };
        apiClient.post("pharmacy_advanced_search_settings.php", params, jsonResponseHandler);
    }

    /**
     * Maps regionIndex to the lowercase two-letter country code used by the autocomplete filter.
     * It is the reverse of the country-code mapping in setupViews. Example: 8 gives "re" and 0
     * gives "be". Any index outside 0 to 12 keeps the "fr" default.
     */
    public String getCountryCode2() {
        String country = "fr";
        if (regionIndex == 1) {
            country = "fr";
        } else if (regionIndex == 3) {
            country = "gf";
        } else if (regionIndex == 2) {
            country = "gp";
        } else if (regionIndex == 5) {
            country = "mq";
        } else if (regionIndex == 8) {
            country = "re";
        } else if (regionIndex == 7) {
            country = "pf";
        } else if (regionIndex == 11) {
            country = "tf";
        } else if (regionIndex == 6) {
            country = "nc";
        } else if (regionIndex == 9) {
            country = "bl";
        } else if (regionIndex == 10) {
            country = "mf";
        } else if (regionIndex == 12) {
            country = "wf";
        } else if (regionIndex == 0) {
            country = "be";
        } else if (regionIndex == 4) {
            country = "lu";
        }
        return country;
    }

    /**
     * Shows or hides the progress bar.
     */
    public void showProgress(final boolean show) {
        final ProgressBar progressBar = findViewById(R.id.progress_bar_advanced_search);
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout and nothing around
        // it moves.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The three GoogleApiClient callbacks only log.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Google Places API connected.");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "Google Places API connection failed with error code: " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "Google Places API connection suspended.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before setupViews, which looks up every view by id.
        setContentView(R.layout.activity_pharmacy_advanced_search);
        setTitle(R.string.search);
        // location and apiClient must be set before setupViews and loadSearchOptions. setupViews
        // reads location for the reverse geocode, and loadSearchOptions posts through apiClient.
        location = ObnorioApplication.getInstance().getLocation();
        apiClient = ObnorioApplication.getInstance().getApiClient();
        // The order of this array fixes the meaning of every region index used in setupViews and
        // getCountryCode2: 0 Belgium, 1 France, 2 Guadeloupe, 3 Guiana, up to 12 Wallis and
        // Futuna. Reordering it would break both mappings.
        regionLabels = new String[]{
                getResources().getString(R.string.region_belgium),
                getResources().getString(R.string.region_france),
                getResources().getString(R.string.region_guadeloupe),
                getResources().getString(R.string.region_guiana),
                getResources().getString(R.string.region_luxembourg),
                getResources().getString(R.string.region_martinique),
                getResources().getString(R.string.region_newcaledonia),
                getResources().getString(R.string.region_polynesia),
                getResources().getString(R.string.region_reunion),
                getResources().getString(R.string.region_saintbarthelemy),
                getResources().getString(R.string.region_saintmartin),
                getResources().getString(R.string.region_sudantarctic),
                getResources().getString(R.string.region_wallisfutuna)
        };
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set before anything else, so every way of leaving the screen, including the up button
        // and GeocodeTask, returns result code 502 to the caller.
        setResult(502);
        // Must come before setupViews, because building the autocomplete filter reads regionIndex.
        restoreSelections();
        setupViews();
        loadSearchOptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reset item starts enabled only if saved search preferences exist.
        resetMenuItem = menu.add(R.string.reset);
        resetMenuItem.setEnabled(AppState.searchActive);
        // Clears the fields and every AppState search value, and sets the saved region back to 1,
        // France. The regionIndex field itself is not changed here. Clearing the place text fires
        // afterTextChanged, which does nothing for empty text, so the item stays disabled.
        // Returning false does not consume the click, so it still goes on to
        // onOptionsItemSelected, which passes it to the superclass.
        resetMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                resetMenuItem.setEnabled(false);
                pharmacyInput.setText("");
                openingHoursText.setText(R.string.opening_hours);
                servicesText.setText(R.string.services_offered);
                specialitiesText.setText(R.string.specialities);
                languagesText.setText(R.string.languages_spoken);
                regionsText.setText(R.string.choose_region);
                AppState.searchActive = false;
                AppState.placeText = "";
                AppState.latitude = 0;
                AppState.longitude = 0;
                AppState.openingHoursIndex = 0;
                AppState.servicesIndex = 0;
                AppState.specialitiesIndex = 0;
                AppState.languagesIndex = 0;
                AppState.regionIndex = 1;
                AppState.openingHoursId = "0";
                AppState.serviceId = "0";
                AppState.specialityId = "0";
                AppState.languageId = "0";
                openingHoursIndex = 0;
                servicesIndex = 0;
                specialitiesIndex = 0;
                languagesIndex = 0;
                return false;
            }
        });
        resetMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen without saving anything; the result is still 502.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns typed place text into coordinates away from the UI thread, then closes the screen.
     * Results go into AppState, not through the return value.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog progressDialog;
        private Context context;
        private boolean hasError = false;

        public GeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog shown on the UI thread before the background work starts.
            progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.searching), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task. A cancelled AsyncTask skips
                    // onPostExecute, so the screen stays open and nothing more happens after the
                    // background work ends.
                    cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(String... params) {
            final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for at most one match for the typed text.
                addresses = geocoder.getFromLocationName(params[0], 1);
            } catch (IOException e) {
                // Only an IOException counts as an error. When no match is found, hasError stays
                // false, AppState keeps its earlier place and coordinates, and the screen still
                // closes.
                hasError = true;
                Log.e(TAG, e.getMessage(), e);
            }
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // The stored place text is rebuilt from the match as locality, comma, country
                // name, not the text the user typed.
                AppState.placeText = address.getLocality() + ", " + address.getCountryName();
                AppState.latitude = address.getLatitude();
                AppState.longitude = address.getLongitude();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checked first because the dialog may already have been dismissed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On an error, a short toast is shown and the screen stays open so the user can edit
            // the place; otherwise the screen closes with result 502.
            if (hasError) {
                ToastHelper.showMessage(PharmacyAdvancedSearchActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
            } else {
                finish();
            }
        }
    }
}
