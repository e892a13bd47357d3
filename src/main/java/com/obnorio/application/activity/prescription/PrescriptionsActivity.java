/*
 * Lists the current account's prescriptions and rebuilds the list in onResume: unarchived items
 * first, newest first within each group. Tapping an item opens PrescriptionDetailsActivity. If the
 * item is accepted or denied and not yet archived, it is also reported as read to the server, and
 * it is marked archived locally once the server answers with empty JSON. The new-prescription
 * button opens a dialog that starts SendPrescriptionActivity with a type code for the chosen
 * source. onCreate resets the application counter, resolves the account and requests camera
 * permissions.
 */
package com.obnorio.application.activity.prescription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.ItemClickListener;
import com.obnorio.application.adapter.PrescriptionAdapter;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PrescriptionsActivity extends BaseActivity implements ItemClickListener {

	private static final String logTag = PrescriptionsActivity.class.getSimpleName();

    // UI references.
	private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Resolved in onCreate. Its id filters the list, and its pin and keys authenticate the read
     * request.
     */
    private Account account;
    private ApiClient apiClient;

    /**
     * Wires the new-prescription button and finds the empty-state and list views. The list layout
     * manager must be set before an adapter is attached in onResume.
     */
    private void setupViews() {
    	LinearLayout newPrescription = findViewById(R.id.prescriptions_new_prescription);

    	newPrescription.setOnClickListener(new View.OnClickListener() {

    	    @Override
    	    public void onClick(View v) {
    	    	showSendOptions();
    	    }

    	});

    	emptyView = findViewById(R.id.prescriptions_no_prescription);
    	recyclerView = findViewById(R.id.activity_prescriptions_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
	  * Dialog pour sélection source appareil photo / galerie.
	  */
	public void showSendOptions(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence choix[] = new CharSequence[] {getResources().getString(R.string.take_a_photo),
	                                           	   getResources().getString(R.string.choose_a_photo)};
		builder.setTitle(getResources().getString(R.string.send_a_prescription_photo));
		builder.setItems(choix, new DialogInterface.OnClickListener() {

		 @Override
		 public void onClick(DialogInterface dialog, int item) {
		 	Intent intent = new Intent(PrescriptionsActivity.this, SendPrescriptionActivity.class);

			// Indexes follow the order of the choices array: item 0 (take a photo) sends type
			// 1234, item 1 (choose a photo) sends type 1235.
			if (item == 0) {
				intent.putExtra("type", 1234);
			} else if (item == 1) {
				intent.putExtra("type", 1235);
			}
	        startActivity(intent);
		 }
		});

		builder.show();       // showing dialog
	}

    @Override
    public void onItemClick(int position, final Model model) {
		final Prescription prescription = (Prescription) model;

		// The read report is sent only while the item is unarchived and has a reply. Pending items
		// and already archived ones skip it.
		if (!prescription.archived) {
        	if (prescription.statusCode == Prescription.STATUS_ACCEPTED || prescription.statusCode == Prescription.STATUS_DENIED) {
        		RequestParams params = AppUtils.buildRequestParams(this);
    	    	params.put("id", prescription.prescriptionId);
    	    	params.put("code_pin", String.valueOf(account.codePin));

    	    	AsyncJsonResponseHandler jsonHandler = new AsyncJsonResponseHandler() {

    				@Override
    				public void onSuccess(int statusCode, Header[] headers,
    						JSONObject response) {
    					// An empty JSON body confirms the read. The item is then archived and
    					// saved, which moves it below unarchived items the next time onResume
    					// sorts the list.
    					if (response.length() == 0) {
    						prescription.archived = true;
    			      		prescription.save();
    					}
    				}
    			};

        		// A socket factory error is logged and the read report is not sent. The details
        		// screen still opens below.
        		try {
		    		apiClient.postWithFactory("mpm/v3/read", params, jsonHandler,
        					AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
		    	} catch (Exception e) {
		    		Log.e(logTag, e.getMessage(), e);
		    	}
			}
		}

    	// Details open whatever happens with the read request, keyed by the local row id from
    	// getId rather than by the server's prescriptionId.
    	Intent intent = new Intent(this, PrescriptionDetailsActivity.class);
    	intent.putExtra("prescription_id", prescription.getId());
    	startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescriptions);
        ((ObnorioApplication) this.getApplication()).setCounter(0);

        Long lastActivityId = ((ObnorioApplication) this.getApplication()).getLastActivity();

    	// The account is resolved from the application's last activity id. onResume and
    	// onItemClick both rely on it.
    	account = new Select()
    			.from(Account.class)
    			.where("id = ?", lastActivityId)
    			.executeSingle();

        apiClient = ObnorioApplication.getInstance().getApiClient();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.prescriptions_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupViews();
        // Camera permissions are requested when the screen is created, before the user can pick
        // the take-a-photo option.
        AppUtils.requestCameraPermissions(this);
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();                        // IMPORTANT pour ActionBar

		if (id == android.R.id.home) {                   // IMPORTANT pour ActionBar
		  finish();
		  return true;
		}

		return super.onOptionsItemSelected(item);
	}


    @Override
    protected void onResume() {
        super.onResume();

        // The list is queried again on every resume, so deletions or new sends made in other
        // screens show up. "archived ASC" puts unarchived rows before archived ones, and "date
        // DESC" orders each group newest first.
        List<Prescription> prescriptions = new Select()
    			.from(Prescription.class)
    			.where("Account = ?", account.getId())
    			.orderBy("archived ASC, date DESC")
    			.execute();

        // A null or empty result shows the empty-state text in place of the list.
        if (prescriptions == null || prescriptions.isEmpty()) {
    		emptyView.setVisibility(View.VISIBLE);
    		recyclerView.setVisibility(View.GONE);
    	} else {
    		emptyView.setVisibility(View.GONE);
    		recyclerView.setVisibility(View.VISIBLE);

    		// The adapter is created once and reused on later resumes. Each resume hands it the
    		// fresh list and redraws all rows.
    		if (recyclerView.getAdapter() == null) {
    			PrescriptionAdapter adapter = new PrescriptionAdapter(this, prescriptions, this);
        		recyclerView.setAdapter(adapter);
			}

    		PrescriptionAdapter adapter = (PrescriptionAdapter) recyclerView.getAdapter();
    		adapter.setPrescriptions(prescriptions);
    		adapter.notifyDataSetChanged();
    	}
    }
}
