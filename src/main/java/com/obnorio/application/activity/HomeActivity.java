/*
 * Serves as the main screen: it wires the section tiles to their screens, refills the favourite
 * pharmacies and today's remaining intakes on every resume, and starts location through a
 * GoogleApiManager. Section tiles go through bindSection, which records a counter in the
 * application and opens the section or, with no active account, account selection or association.
 * The manager built in onCreate handles connection callbacks and the permission result, and it is
 * disconnected in onDestroy. On restart after a timeout, the active account is cleared and
 * selection is shown.
 */
package com.obnorio.application.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.account.AccountAssociateMWS;
import com.obnorio.application.activity.account.AccountDetailsActivity;
import com.obnorio.application.activity.account.AccountSelectionMWS;
import com.obnorio.application.activity.advice.AdvicesActivity;
import com.obnorio.application.activity.pharmacy.PharmacyDetailsActivity;
import com.obnorio.application.activity.pharmacy.PharmacyListActivity;
import com.obnorio.application.activity.prescription.PrescriptionsActivity;
import com.obnorio.application.activity.treatment.TreatmentsActivity;
import com.obnorio.application.adapter.IntakeAdapter;
import com.obnorio.application.adapter.PharmacyHomeAdapter;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.service.GoogleApiManager;
import com.obnorio.application.ui.BaseHomeActivity;
import com.obnorio.application.util.ApiConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The main screen: the user's prescriptions, advice requests and treatments, the pharmacies,
 * the favourite ones and today's coming intakes. It starts the location updates and the
 * background sync.
 */
public class HomeActivity extends BaseHomeActivity {
    /**
     * Built in onCreate and used up to onDestroy; it is also registered as its own client's
     * connection callback.
     */
    private GoogleApiManager googleApiManager;
    /**
     * Both adapters start empty and are filled in onResume, so the lists pick up changes made on
     * other screens when the user returns.
     */
    private PharmacyHomeAdapter pharmacyAdapter;
    private IntakeAdapter intakeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Counters 1, 2 and 3 are the values AccountCertifyMWS maps back to these same three
        // screens after certification, so each must stay paired with its class here.
        bindSection(R.id.home_prescriptions, 1, PrescriptionsActivity.class);
        bindSection(R.id.home_advices, 2, AdvicesActivity.class);
        bindSection(R.id.home_treatments, 3, TreatmentsActivity.class);
        findViewById(R.id.home_pharmacies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, PharmacyListActivity.class));
            }
        });
        findViewById(R.id.home_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The active account's profile; without one, a new profile.
                long active = ((ObnorioApplication) getApplication()).getLastActivity();
                // Any negative id becomes -1, so -1 always means no account to the details screen.
                startActivity(new Intent(HomeActivity.this, AccountDetailsActivity.class).putExtra("account_id", active >= 0 ? active : -1L));
            }
        });
        findViewById(R.id.home_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, HelpMenuActivity.class));
            }
        });

        pharmacyAdapter = new PharmacyHomeAdapter(this, new ArrayList<Pharmacy>());
        ListView pharmacies = findViewById(R.id.home_favorite_pharmacies);
        pharmacies.setAdapter(pharmacyAdapter);
        pharmacies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, PharmacyDetailsActivity.class);
                // Positions line up with the list that onResume last gave the adapter.
                intent.putExtra("pharmacy", pharmacyAdapter.getPharmacy(position));
                startActivity(intent);
            }
        });
        intakeAdapter = new IntakeAdapter(this, new ArrayList<Intake>());
        ((ListView) findViewById(R.id.home_intakes)).setAdapter(intakeAdapter);

        googleApiManager = new GoogleApiManager(this, this);
        // The callbacks are added before connect(), so the manager is notified when the connection
        // completes.
        googleApiManager.setApiClient(new GoogleApiClient.Builder(this).addConnectionCallbacks(googleApiManager).build());
        googleApiManager.getApiClient().connect();
        googleApiManager.requestLocationSettings();
        // The permission prompt only appears when fine location is not yet granted; its answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    GoogleApiManager.REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * A section opens on the active account; without one, the counter tells the account
     * selection or the association flow which section to open afterwards.
     */
    private void bindSection(int viewId, final int counter, final Class<?> section) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObnorioApplication application = (ObnorioApplication) getApplication();
                application.setCounter(counter);
                // The active account id is -1 when none is open. Example: with -1 and no stored
                // Account rows, the association flow opens; with -1 and at least one row, account
                // selection opens; with id 4, the section opens directly.
                Class<?> next = application.getLastActivity() >= 0 ? section
                        : Account.listAll().isEmpty() ? AccountAssociateMWS.class : AccountSelectionMWS.class;
                // As from the associated pharmacies: no pre-registration link on the code screen.
                startActivity(new Intent(HomeActivity.this, next).putExtra("pasdecode", false));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once granted, the position is read and followed as on a connection.
        if (requestCode == GoogleApiManager.REQUEST_LOCATION_PERMISSION) {
            // The manager's connection handler is reused with a null hint bundle, so location
            // starts the same way as after a connection.
            googleApiManager.onConnected(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After five idle minutes the active account is locked again behind its PIN.
        ObnorioApplication application = (ObnorioApplication) getApplication();
        if (application.isTimedOut() && application.getLastActivity() >= 0) {
            // Setting -1 makes the >= 0 checks in bindSection and on the account tile fail, so
            // sections route through account selection until an account is chosen again.
            application.setLastActivity(-1L);
            startActivity(new Intent(this, AccountSelectionMWS.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only favourite pharmacies are listed, in alphabetical order by name.
        pharmacyAdapter.setPharmacies(new Select().from(Pharmacy.class).where("IsFavorite = ?", true).orderBy("Name ASC").<Pharmacy>execute());
        Date now = new Date();
        // Only today's untaken intakes that are still ahead are listed, soonest first. The date is
        // matched as text in ApiConstants.DATE_FORMAT, and IntakeTime is compared in Unix seconds:
        // 1700000000123 ms becomes 1700000000.
        intakeAdapter.setIntakes(new Select().from(Intake.class)
                .where("Date = ? AND IntakeTime >= ? AND Taken = ?",
                        new SimpleDateFormat(ApiConstants.DATE_FORMAT).format(now), now.getTime() / 1000, false)
                .orderBy("IntakeTime ASC").<Intake>execute());
    }

    @Override
    protected void onDestroy() {
        // The manager is disconnected before the activity is torn down, which ends the connection
        // opened in onCreate.
        googleApiManager.disconnect();
        super.onDestroy();
    }
}
