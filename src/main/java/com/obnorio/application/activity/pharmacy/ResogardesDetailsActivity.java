/*
 * Shows details of one pharmacy from intent extras: name, status line, a label for the typeTiers
 * value and the adresseTiers text, each made visible only when present. Two actions sit on a bar
 * that appears only when at least one of them is shown. The call action dials a fixed number. The
 * location action forwards coordinates, distance and name to ResogardesLocationMapActivity. Which
 * actions appear depends on modeAppel, typeTiers and whether a non-zero latitude was supplied.
 */
package com.obnorio.application.activity.pharmacy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obnorio.application.R;
import com.obnorio.application.ui.BaseActivity;

public class ResogardesDetailsActivity extends BaseActivity {

    private String pharmacyName;

    private Double latitude;

    private Double longitude;

    private String distance;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resogardes_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.details);

        // pharmacy data to display
        String status = null;
        int callMode;
        String adresseTiers;

        // init UI elements
        TextView pharmacyNameView = findViewById(R.id.resogardes_pharmacie_name);
        TextView statusView = findViewById(R.id.resogardes_pharmacie_details);
        TextView tiersView = findViewById(R.id.resogardes_type_tiers);
        TextView adresseTiersView = findViewById(R.id.resogardes_adresse_tiers);

        // get pharmacy data from extras
        status = this.getIntent().getExtras().getString("status");
        pharmacyName = this.getIntent().getExtras().getString("nomPharmacie");

        // getInt and getDouble return 0 for an absent key, so a missing modeAppel, typeTiers or
        // latitude reads as 0 and leaves the matching section hidden.
        callMode = this.getIntent().getExtras().getInt("modeAppel");

        latitude = this.getIntent().getExtras().getDouble("latitude");
        longitude = this.getIntent().getExtras().getDouble("longitude");
        distance = this.getIntent().getExtras().getString("distance");

        int typeTiers = this.getIntent().getExtras().getInt("typeTiers");
        adresseTiers = this.getIntent().getExtras().getString("adresseTiers");

        // Set visibility of bottom buttons

        LinearLayout blackBar = findViewById(R.id.resogardes_black_bar);
        // Both actions get their listeners before visibility is decided, so whichever one is made
        // visible already responds.
        final LinearLayout actionCall = findViewById(R.id.resogardes_details_action_call);

        actionCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission; while
                // it is not granted, the dialer opens with the number instead.
                Uri telephoneNumberUri = Uri.parse("tel:" + "3237");
                Intent callIntent;

                if (ContextCompat.checkSelfPermission(ResogardesDetailsActivity.this, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    callIntent = new Intent(Intent.ACTION_CALL, telephoneNumberUri);
                } else {
                    callIntent = new Intent(Intent.ACTION_DIAL, telephoneNumberUri);
                }

                startActivity(callIntent);
            }
        });

        final LinearLayout actionLocation = findViewById(R.id.resogardes_details_action_location);
        actionLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent nextScreen = new Intent(ResogardesDetailsActivity.this, ResogardesLocationMapActivity.class);

                // Coordinates are passed on exactly as read, including 0 for an absent key.
                nextScreen.putExtra("latitude", latitude);
                nextScreen.putExtra("longitude", longitude);
                nextScreen.putExtra("distance", distance);
                nextScreen.putExtra("nomPharmacie", pharmacyName);

                startActivity(nextScreen);
            }
        });

        // The call action appears for modeAppel 2 or 3, or for any positive typeTiers. For
        // example, modeAppel 1 with typeTiers 3 and latitude 48.8 shows both actions. modeAppel 1
        // with typeTiers 0 and latitude 0 shows neither, and the bar stays hidden.
        if (callMode == 2 || callMode == 3 || typeTiers > 0) {
            blackBar.setVisibility(LinearLayout.VISIBLE);
            actionCall.setVisibility(LinearLayout.VISIBLE);

            TextView call3237 = findViewById(R.id.call_3237_info);
            call3237.setVisibility(TextView.VISIBLE);
        }

        // A latitude of 0 counts as no coordinates, so the map action needs modeAppel 1 and a
        // non-zero latitude.
        if (callMode == 1 && latitude != 0) {
            blackBar.setVisibility(LinearLayout.VISIBLE);
            actionLocation.setVisibility(LinearLayout.VISIBLE);
        }

        // Set display data

        if (status != null && !status.isEmpty()) {
            // A null or empty status leaves the status view as the layout sets it.
            statusView.setText(status);
            statusView.setVisibility(TextView.VISIBLE);
        }

        // An empty name leaves the name view as the layout sets it.
        if (!pharmacyName.isEmpty()) {
            pharmacyNameView.setText(pharmacyName);
            pharmacyNameView.setVisibility(TextView.VISIBLE);
        }

        // Values 1 to 5 each map to their own string. 0 or any other value leaves the view as the
        // layout sets it.
        switch(typeTiers) {
            case 1:
                tiersView.setText(R.string.typeTiers1);
                tiersView.setVisibility(TextView.VISIBLE);
                break;
            case 2:
                tiersView.setText(R.string.typeTiers2);
                tiersView.setVisibility(TextView.VISIBLE);
                break;
            case 3:
                tiersView.setText(R.string.typeTiers3);
                tiersView.setVisibility(TextView.VISIBLE);
                break;
            case 4:
                tiersView.setText(R.string.typeTiers4);
                tiersView.setVisibility(TextView.VISIBLE);
                break;
            case 5:
                tiersView.setText(R.string.typeTiers5);
                tiersView.setVisibility(TextView.VISIBLE);
                break;
        }

        if (!adresseTiers.isEmpty()) {
            adresseTiersView.setText(adresseTiers);
            adresseTiersView.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
