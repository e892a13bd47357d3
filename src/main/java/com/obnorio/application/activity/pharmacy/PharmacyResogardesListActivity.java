/*
 * Shows a list of on-duty pharmacies for a town or for the device's position, and opens a detail
 * screen when one is tapped. onCreate reads the search criteria from the launching intent and
 * starts ResogardesLoadTask, which builds the request parameters and posts them to the API client
 * with a response handler. The handler turns each JSON entry into a Reservation, collects them in
 * the task's items list, and pushes the loader, empty-state and list updates onto the UI thread.
 * Tapping a row converts that Reservation's string fields into typed extras for
 * ResogardesDetailsActivity.
 */
package com.obnorio.application.activity.pharmacy;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.ReservationListAdapter;
import com.obnorio.application.model.Reservation;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.LocationProvider;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class PharmacyResogardesListActivity extends BaseActivity {
    /**
     * Log tag used when the webservice response cannot be parsed.
     */
    private final static String TAG = PharmacyResogardesListActivity.class.getSimpleName();

    private ApiClient apiClient;
    private LocationProvider locationProvider;
    private ProgressBar loader;

    private TextView noPharmacyText;

    public PharmacyResogardesListActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resogardes);

        // Both collaborators come from the application singleton, so this screen shares the same
        // client and location source as the rest of the app.
        apiClient = ObnorioApplication.getInstance().getApiClient();
        locationProvider = ObnorioApplication.getInstance().getLocation();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pharmacy_title);
        }

        loader = findViewById(R.id.resogardes_list_loader);
        noPharmacyText = findViewById(R.id.resogardes_no_pharmacie);

        // Without extras no request is made and the loader, empty text and list keep the state the
        // layout gives them.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String resogardesText = bundle.getString("resogardesText"); // Ville de départ
            String resogardesInsee = bundle.getString("resogardeInsee"); // Code INSEE de départ
            int heureAdjuster = bundle.getInt("resogardeAjuster"); // Ajustement de l'heure
            // AsyncTask parameters are all Strings, so the hour adjustment travels as text and is
            // parsed back to an int in doInBackground; a missing key gives getInt's default of 0,
            // which later means no adjustment is sent.
            String resogardesAjuster = Integer.toString(heureAdjuster);

            new ResogardesLoadTask().execute(resogardesText, resogardesInsee, resogardesAjuster);
        }
    }

    /**
     *Créer une tâche de chargement et recuperer les reservations des pharmacies
     */
    private class ResogardesLoadTask extends AsyncTask<String, ListView, Double> {
        /**
         * Initialised when the task is constructed in onCreate, after setContentView, so the
         * lookup finds the list view; items collects every parsed row and is read later by the UI
         * runnable.
         */
        ListView listView = findViewById(R.id.listview);
        ArrayList<Reservation> items = new ArrayList<Reservation>();

        @Override
        protected Double doInBackground(String... params) {
            String resogardesText = params[0];
            String resogardesInsee = params[1];
            String resogardesAjuster = params[2];

            RequestParams requestParams = new RequestParams();

            // The adjustment is only sent when it is non-zero, so a default of 0 leaves the
            // parameter out of the request entirely.
            if (Integer.parseInt(resogardesAjuster) != 0)
                requestParams.put("heureAjuster", resogardesAjuster);

            // Selecting the placeholder "choose a town" label means no town was picked, so the
            // search falls back to the device coordinates instead of a postal code.
            if (resogardesText.equals(getResources().getString(R.string.resogardes_choisir_commune))) {
                requestParams.put("latitude", String.valueOf(locationProvider.getLatitude()));
                requestParams.put("longitude", String.valueOf(locationProvider.getLongitude()));
            } else {
                // Expects text such as "Town (12345)": splitting on "(" gives ["Town ", "12345)"],
                // then splitting the second part on ")" leaves "12345". Text without an opening
                // parenthesis has no second element and would throw here.
                String[] cpArray = resogardesText.split("\\(");
                String[] tmp = cpArray[1].split("\\)");
                String cp = tmp[0];

                requestParams.put("codePostal", cp);
                requestParams.put("codeInsee", resogardesInsee);
            }

            AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
                /**
                 * Activé lorsqu'un code de réponse 2xx est reçu du serveur
                 *
                 * @param statusCode  Code de la réponse
                 * @param headers     Tableau de headers de la réponse
                 * @param onDutyPharmacies Objet JsonArray renvoyé par le serveur
                 */
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray onDutyPharmacies) {
                    try {
                        // An empty array shows the "no pharmacy" message and hides the list;
                        // otherwise the message is hidden. The loop below then simply runs zero
                        // times and the adapter is still set with an empty array.
                        if (onDutyPharmacies.length() <= 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.setVisibility(View.GONE);
                                    noPharmacyText.setText(R.string.resogardes_aucune);
                                    listView.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.setVisibility(View.GONE);
                                    noPharmacyText.setVisibility(View.GONE);
                                }
                            });
                        }

                        for (int i = 0; i < onDutyPharmacies.length(); i++) {
                            // Each optional field is read in its own try block so that one missing
                            // key only blanks that field instead of dropping the whole entry.
                            String nomPharmacie = "";
                            try {
                                nomPharmacie = onDutyPharmacies.getJSONObject(i).getJSONObject("pharmacie").getString("raisonSociale");
                            } catch (Exception ignored) {}

                            String ville = "";
                            try {
                                // Combines the town name and the distance, e.g. "Lyon - 2.4 km";
                                // if either key is missing the whole value stays empty.
                                ville = onDutyPharmacies.getJSONObject(i).getJSONObject("pharmacie").getJSONObject("commune").getString("ville") +" - "+ onDutyPharmacies.getJSONObject(i).getString("distance") +" km";
                            } catch (Exception ignored) {}

                            String modeAppel = "";
                            try {
                                modeAppel = onDutyPharmacies.getJSONObject(i).getString("modeAppel");
                            } catch (Exception ignored) {}

                            // Falls back to the message's mode when the top-level mode is absent
                            // or empty, then to "0" (no call mode) like the fields below, so that
                            // the click listener still parses a number.
                            if ("".equals(modeAppel)) {
                                try {
                                    modeAppel = onDutyPharmacies.getJSONObject(i).getJSONObject("message").getString("modeAppel");
                                } catch (Exception ignored) {}
                            }
                            if ("".equals(modeAppel)) {
                                modeAppel = "0";
                            }

                            // Coordinates and the third-party type default to "0" rather than
                            // empty so that the click listener's Integer.parseInt and
                            // Double.parseDouble always receive a number.
                            String pharmacyLatitude = "0";
                            try {
                                pharmacyLatitude = onDutyPharmacies.getJSONObject(i).getJSONObject("pharmacie").getJSONObject("gps").getString("latitude");
                            } catch (Exception ignored) {}

                            String pharmacyLongitude = "0";
                            try {
                                pharmacyLongitude = onDutyPharmacies.getJSONObject(i).getJSONObject("pharmacie").getJSONObject("gps").getString("longitude");
                            } catch (Exception ignored) {}

                            String pharmacyTypeTiers = "0";
                            try {
                                pharmacyTypeTiers = onDutyPharmacies.getJSONObject(i).getJSONObject("message").getString("typeTiers");
                            } catch (Exception ignored) {}

                            String typeTiersAdresse = "";
                            try {
                                typeTiersAdresse = onDutyPharmacies.getJSONObject(i).getJSONObject("message").getString("adresseTiers");
                            } catch (Exception ignored) {}

                            // Unlike the fields above, the period and message text are not
                            // guarded; a missing key throws a JSONException that ends the loop,
                            // keeping only the entries already added, and the list is still shown
                            // with those.
                            String pharmacyTime = formatTime(onDutyPharmacies.getJSONObject(i).getJSONObject("periode").getString("dateDebut")) +" - "+ formatTime(onDutyPharmacies.getJSONObject(i).getJSONObject("periode").getString("dateFin"));

                            // Pipe characters in the message act as line separators: "| " is
                            // replaced first so its trailing space disappears, e.g. "Open| Ring
                            // bell|Closed" becomes "Open\nRing bell\nClosed".
                            String texteMessage = onDutyPharmacies.getJSONObject(i).getJSONObject("message").getString("texte").replace("| ", "\n").replace("|", "\n");

                            items.add(new Reservation(nomPharmacie, ville, texteMessage, modeAppel, pharmacyTime, pharmacyLatitude, pharmacyLongitude, pharmacyTypeTiers, typeTiersAdresse));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error when parsing Resogarde webservice response", e);
                    }

                    // Always runs, after a full parse or a parse error, so the list is always
                    // bound to whatever items were collected.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter takes an array, so the collected list is copied into one
                            // of the same size.
                            Reservation[] rowItems = new Reservation[items.size()];

                            for (int i = 0; i < items.size(); i++) {
                                rowItems[i] = items.get(i);
                            }

                            // The application context is passed to the adapter rather than the
                            // activity, and the row layout comes from list_item_resogardes.
                            ReservationListAdapter adapter = new ReservationListAdapter(getApplicationContext(), R.layout.list_item_resogardes, rowItems);

                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                            /*
                             * Écouteur permettant de rediriger vers la page de détails de la réservation
                             * lors d'un clic
                             */
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The item comes back from the adapter, so it is the same
                                    // Reservation built in the parsing loop for that row.
                                    Reservation reservation = (Reservation)parent.getItemAtPosition(position);
                                    final Intent detailIntent = new Intent(PharmacyResogardesListActivity.this, ResogardesDetailsActivity.class);
                                    detailIntent.putExtra("status", reservation.status);
                                    detailIntent.putExtra("nomPharmacie", reservation.nomPharmacie);
                                    // The stored strings are converted to the int and double types
                                    // the detail screen reads; the "0" defaults set during parsing
                                    // keep these conversions from failing on absent fields.
                                    detailIntent.putExtra("modeAppel", Integer.parseInt(reservation.modeAppel));
                                    detailIntent.putExtra("latitude", Double.parseDouble(reservation.latitude));
                                    detailIntent.putExtra("longitude", Double.parseDouble(reservation.longitude));
                                    detailIntent.putExtra("distance", reservation.distance);
                                    detailIntent.putExtra("typeTiers", Integer.parseInt(reservation.typeTiers));
                                    detailIntent.putExtra("adresseTiers", reservation.adresseTiers);
                                    startActivity(detailIntent);
                                }
                            });
                        }
                    });
                }
            };
            // The request is handed to the API client together with the handler; the list is
            // filled from the handler's callback, not from this task's return value.
            apiClient.postOffimobile("resogardes/recup.php", requestParams, responseHandler);

            // Nothing is returned because the task has no onPostExecute and the UI work is done
            // inside the handler.
            return null;
        }

        /**
         * Mise au format voulu de l'heure passée en paramètre et renvoie la chaîne formatée
         *
         * @param time Heure à formater
         * @return L'heure au format souhaité
         */
        public String formatTime(String time) {
            String day = "";
            String localDate = "";
            String[] splitTime;
            // Expects an ISO-like "date T time" string, e.g. "...T20:30:00"; the part before "T"
            // is split on "-" into year, month and day.
            String dateDebutArray[] = time.split("T");
            String dateDebut = dateDebutArray[0];
            String[] dateParts = dateDebut.split("-");
            String year = dateParts[0];
            String month = dateParts[1];
            String dayNumber = dateParts[2];

            Integer intYear = Integer.parseInt(year);
            Integer intMonth = Integer.parseInt(month);
            Integer intDay = Integer.parseInt(dayNumber);
            // GregorianCalendar months are zero-based, so the month from the text (1 to 12) is
            // shifted to 0 to 11 before building the calendar.
            intMonth -= 1;

            GregorianCalendar calendar = new GregorianCalendar(intYear.intValue(), intMonth.intValue(), intDay.intValue());

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Maps Calendar's weekday constant for that date to the matching localized weekday
            // string.
            switch(dayOfWeek) {
                case Calendar.SUNDAY :
                    day = getString(R.string.sunday);
                    break;
                case Calendar.MONDAY :
                    day = getString(R.string.monday);
                    break;
                case Calendar.TUESDAY :
                    day = getString(R.string.tuesday);
                    break;
                case Calendar.WEDNESDAY :
                    day = getString(R.string.wednesday);
                    break;
                case Calendar.THURSDAY :
                    day = getString(R.string.thursday);
                    break;
                case Calendar.FRIDAY :
                    day = getString(R.string.friday);
                    break;
                case Calendar.SATURDAY :
                    day = getString(R.string.saturday);
                    break;
            }

            // Keeps hours and minutes from the time part and drops the seconds, so "20:30:00"
            // gives "20:30".
            splitTime = dateDebutArray[1].split(":");
            localDate = splitTime[0] +":"+ splitTime[1];

            return localDate;
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The up arrow enabled in onCreate closes this screen and returns to the previous one;
        // other menu items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
