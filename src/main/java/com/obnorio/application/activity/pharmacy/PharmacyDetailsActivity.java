/*
 * Shows one pharmacy handed over in the launching intent and lets the user act on it. onCreate
 * stores the pharmacy and the shared location provider before fillDetails runs, because every part
 * of the screen reads those two fields. fillDetails writes the name, address, weekly hours,
 * services, specialities and languages into the layout. It also wires three actions: opening the
 * map screen, launching a route in a maps URL, and opening the dialer. The options menu adds one
 * favourite toggle that saves the pharmacy locally or deletes it by pharmacyId, and it refuses
 * removal while an Association carries its name.
 */
package com.obnorio.application.activity.pharmacy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.activeandroid.query.Delete;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.LocationProvider;

import java.util.Calendar;

public class PharmacyDetailsActivity extends BaseActivity {

    /**
     * Read once in onCreate; the route action reads its latitude and longitude only when tapped,
     * so it uses whatever the provider holds at that moment.
     */
    private LocationProvider userLocation;
    /**
     * The menu listener flips this same object's favorite flag before saving or deleting it, so
     * the flag keeps matching the item's check state for the rest of the screen's life.
     */
    private Pharmacy pharmacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pharmacy_details);

        setTitle(R.string.details);

        // getExtras() is dereferenced directly, so the activity must be started with extras
        // holding a Serializable Pharmacy under "pharmacy", as PharmacyListActivity.onItemClick
        // builds them.
        pharmacy = (Pharmacy) getIntent().getExtras().getSerializable("pharmacy");

        userLocation = ObnorioApplication.getInstance().getLocation();

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        fillDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item's check state stands for "is a favourite" and decides on each click whether the
        // pharmacy is removed or added.
        final MenuItem favoriteItem = menu.add(R.string.add_to_favorites);

        favoriteItem.setCheckable(true);
        // Icon and check state start from the favorite flag the pharmacy arrived with.
        if (pharmacy.favorite) {
            favoriteItem.setIcon(R.drawable.icon_fav_on);
            favoriteItem.setChecked(true);
        } else {
            favoriteItem.setIcon(R.drawable.icon_fav_off);
            favoriteItem.setChecked(false);
        }

        favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        favoriteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // pharmacy_added stays as the message only in the add branch, which sets no
                // message of its own.
                int messageId = R.string.pharmacy_added;

                if (item.isChecked()) {
                    // A favourite linked by name to an Association is kept: only the message
                    // changes, the item stays checked and nothing is deleted.
                    if (Association.existsByPharmacyName(pharmacy.name)) {
                        messageId = R.string.pharmacy_associated;
                    } else {
                        favoriteItem.setIcon(R.drawable.icon_fav_off);
                        favoriteItem.setTitle(R.string.add_to_favorites);
                        favoriteItem.setChecked(false);
                        pharmacy.favorite = false;

                        // The delete matches on pharmacyId, so every stored row with that id goes,
                        // not just this instance.
                        new Delete().from(Pharmacy.class).where("pharmacyId = ?", pharmacy.pharmacyId).execute();
                        messageId = R.string.pharmacy_removed;
                    }
                } else {
                    favoriteItem.setIcon(R.drawable.icon_fav_on);
                    favoriteItem.setTitle(R.string.remove_from_favorites);
                    favoriteItem.setChecked(true);
                    pharmacy.favorite = true;
                    // save() writes the pharmacy through the ActiveAndroid model; the Delete in
                    // the other branch is the reverse path.
                    pharmacy.save();
                }

                ToastHelper.showToast(PharmacyDetailsActivity.this, messageId, getLayoutInflater(), true, Toast.LENGTH_SHORT);
                // Returning false leaves the click unconsumed, so the framework continues normal
                // dispatch into onOptionsItemSelected, where this item matches no case and falls
                // through to the superclass.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives under android.R.id.home and only finishes,
            // returning to whichever screen started this one.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every view from the pharmacy field and attaches the action listeners; the address
     * shows the street on one line and "postalCode city" on the next, joined by a single space.
     */
    private void fillDetails() {
        ((TextView)findViewById(R.id.pharmacy_details_name)).setText(pharmacy.name);
        ((TextView)findViewById(R.id.pharmacy_details_address)).setText(pharmacy.address + "\n" + pharmacy.postalCode + " " + pharmacy.city);

        // Status code 4 swaps the whole schedule block for the no-schedule view; any other code
        // shows the status label and all seven days.
        if (pharmacy.statusCode != 4) {
            ((TextView)findViewById(R.id.pharmacy_details_status)).setText(getResources().getString(R.string.hours) + " - " + pharmacy.statusLabel);
            TextView monday = findViewById(R.id.pharmacy_details_monday_hours);
            monday.setText(pharmacy.scheduleMonday);
            TextView tuesday = findViewById(R.id.pharmacy_details_tuesday_hours);
            tuesday.setText(pharmacy.scheduleTuesday);
            TextView wednesday = findViewById(R.id.pharmacy_details_wednesday_hours);
            wednesday.setText(pharmacy.scheduleWednesday);
            TextView thursday = findViewById(R.id.pharmacy_details_thursday_hours);
            thursday.setText(pharmacy.scheduleThursday);
            TextView friday = findViewById(R.id.pharmacy_details_friday_hours);
            friday.setText(pharmacy.scheduleFriday);
            TextView saturday = findViewById(R.id.pharmacy_details_saturday_hours);
            saturday.setText(pharmacy.scheduleSaturday);
            TextView sunday = findViewById(R.id.pharmacy_details_sunday_hours);
            sunday.setText(pharmacy.scheduleSunday);

            // Calendar.getInstance uses the device's default time zone, and DAY_OF_WEEK runs from
            // SUNDAY = 1 to SATURDAY = 7, so exactly one day's row turns pink; on a Wednesday, for
            // example, only the wednesday view is recoloured.
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    sunday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;

                case Calendar.MONDAY:
                    monday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;

                case Calendar.TUESDAY:
                    tuesday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;

                case Calendar.WEDNESDAY:
                    wednesday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;

                case Calendar.THURSDAY:
                    thursday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;

                case Calendar.FRIDAY:
                    friday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;

                case Calendar.SATURDAY:
                    saturday.setTextColor(getResources().getColor(R.color.text_color_pink));
                    break;
            }
        } else {
            findViewById(R.id.pharmacy_details_schedule).setVisibility(View.GONE);
            findViewById(R.id.pharmacy_details_no_schedule).setVisibility(View.VISIBLE);
        }

        // Each optional section is hidden as a whole layout, label included, when its text is
        // empty.
        if (pharmacy.services.length() > 0) {
            ((TextView)findViewById(R.id.pharmacy_details_services)).setText(pharmacy.services);
        } else {
            findViewById(R.id.pharmacy_details_services_layout).setVisibility(View.GONE);
        }

        if (pharmacy.specialities.length() > 0) {
            ((TextView)findViewById(R.id.pharmacy_details_specialities)).setText(pharmacy.specialities);
        } else {
            findViewById(R.id.pharmacy_details_specialities_layout).setVisibility(View.GONE);
        }

        if (pharmacy.languages.length() > 0) {
            ((TextView)findViewById(R.id.pharmacy_details_languages)).setText(pharmacy.languages);
        } else {
            findViewById(R.id.pharmacy_details_languages_layout).setVisibility(View.GONE);
        }

        // Action layout set listeners
        final LinearLayout locationLayout = findViewById(R.id.pharmacy_details_action_location);
        // The map screen receives the same Pharmacy object under the same "pharmacy" key this
        // screen was started with.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PharmacyDetailsActivity.this, PharmacyLocationMapActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("pharmacy", pharmacy);

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        
        final LinearLayout routeLayout = findViewById(R.id.pharmacy_details_action_route);
        routeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user's last known location is the start and the pharmacy is the destination.
                // For example, 48.85,2.35 to 48.86,2.34 gives saddr=48.85,2.35&daddr=48.86,2.34.
                Intent intent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" +
                                    userLocation.getLatitude() + "," + userLocation.getLongitude() +
                                    "&daddr=" + pharmacy.latitude + "," + pharmacy.longitude));
                startActivity(intent);
            }
        });
        
        final LinearLayout callLayout = findViewById(R.id.pharmacy_details_action_call);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// An empty number shows a toast instead; ACTION_DIAL only opens the dialer with
            	// the number filled in and places no call itself.
            	if (pharmacy.phoneNumber.length() > 0) {
	                String uri = "tel:" + pharmacy.phoneNumber;
	                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
	                startActivity(intent);
            	} else {
            		ToastHelper.showToast(PharmacyDetailsActivity.this, R.string.no_phone_number, getLayoutInflater(), false, Toast.LENGTH_SHORT);
            	}
            }
        });
    }

}
