/*
 * Shows one stored prescription chosen by the "prescription_id" extra: the sender's name,
 * pharmacy, date, message and a 200x200 thumbnail, plus the pharmacy's reply once the prescription
 * is no longer pending. onCreate loads the current account and the API client before calling
 * loadPrescription, and deletePrescription relies on both. The delete menu item asks for
 * confirmation, then deletePrescription posts the request over an SSL socket factory built from
 * the account's key pair. An empty JSON reply removes the local record and closes the screen.
 * Tapping the thumbnail opens PrescriptionPhotoActivity, and onDestroy recycles the thumbnail.
 */
package com.obnorio.application.activity.prescription;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class PrescriptionDetailsActivity extends BaseActivity {

    private final static String logTag = PrescriptionDetailsActivity.class.getSimpleName();

    /**
     * Row loaded in loadPrescription. The photo click listener and deletePrescription read it
     * later.
     */
    private Prescription prescription;
    /**
     * Thumbnail shown in the header. It stays null when the picture could not be read, and it is
     * recycled in onDestroy.
     */
    private Bitmap photo;
    /**
     * Account whose pin and key pair authenticate the delete request. Set in onCreate.
     */
    private Account account;
    private ApiClient apiClient;

    /**
     * Reads the id extra, queries the matching row and binds it to the views. -1 is the default
     * for a missing extra; in that case the activity finishes before any view is touched.
     */
    private void loadPrescription() {
    	Intent intent = getIntent();
    	long prescriptionId = intent.getLongExtra("prescription_id", -1);

    	if (prescriptionId != -1) {
    		prescription = new Select()
    				.from(Prescription.class)
    				.where("id = ?", prescriptionId)
    				.executeSingle();
    	} else {
    		finish();
    		// finish() does not stop this method, and everything below dereferences prescription,
    		// so the return is required.
    		return;
    	}

    	TextView personName = findViewById(R.id.prescription_details_name);
    	TextView pharmacyName = findViewById(R.id.prescription_details_pharmacy);
    	TextView date = findViewById(R.id.prescription_details_date);
    	TextView message = findViewById(R.id.prescription_details_message);
    	ImageView photoView = findViewById(R.id.prescription_details_photo);
    	// The stored date is parsed as UTC, then formatted in the device locale as a day and an
    	// hour that fill the two slots of the prescription_date template.
    	Date utcDateTime = AppUtils.parseDateTime(prescription.date);
    	String dateText = String.format(getResources().getString(R.string.prescription_date), AppUtils.formatDateLocalized(this, utcDateTime), AppUtils.formatHour(this, utcDateTime));

    	personName.setText(String.format("%s %s", prescription.account.firstName, prescription.account.lastName));
    	// The stored pharmacyName is passed through AppUtils.getNameByCip before display instead
    	// of being shown as is.
    	pharmacyName.setText(AppUtils.getNameByCip(prescription.pharmacyName));
    	date.setText(dateText);
    	message.setText(prescription.message);

    	// A missing picture file, or none at all as for a prescription that came by the sync, is
    	// only logged. In that case photo stays null and the image view is left empty.
    	try {
			FileInputStream in = new FileInputStream(prescription.picture != null ? prescription.picture : "");
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
			// For example, a 4000x3000 photo is decoded as 2000x1500 before thumbnailing.
			options.inSampleSize = 2;
	        Bitmap ThumbImage = BitmapFactory.decodeStream(in, null, options);
	        in.close();

	        // extractThumbnail center-crops and scales the image to 200x200. The half-size
	        // intermediate is recycled right after because only the thumbnail is kept.
	        photo = ThumbnailUtils.extractThumbnail(ThumbImage, 200, 200);
	        ThumbImage.recycle();
		} catch (IOException e) {
			Log.e(logTag, "Error when saving prescription image", e);
		}

    	photoView.setImageBitmap(photo);

    	// The whole prescription goes into the intent as a serializable extra, so the photo screen
    	// reads the picture path from that copy, not from the database.
    	photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrescriptionDetailsActivity.this, PrescriptionPhotoActivity.class);
		        Bundle extras = new Bundle();
		        extras.putSerializable("prescription", prescription);

		        intent.putExtras(extras);
				startActivity(intent);
			}
		});

    	// Display pharma's reply if prescription not pending.
    	if (prescription.statusCode != Prescription.STATUS_PENDING) {
    		LinearLayout responseLayout = findViewById(R.id.prescription_details_response);
    		ImageView imageView = findViewById(R.id.prescription_details_response_image);
    		TextView responseDesc = findViewById(R.id.prescription_details_response_description);
    		TextView responseMessage = findViewById(R.id.prescription_details_response_message);
    		// utcDateTime is reused here for the reply date, formatted the same way as the sending
    		// date.
    		utcDateTime = AppUtils.parseDateTime(prescription.replyDate);
    		// The description starts empty, so a status that is neither accepted nor denied shows
    		// the reply block with a blank description.
    		String replyDescription = "";

    		if (prescription.statusCode == Prescription.STATUS_ACCEPTED) {
    			imageView.setImageResource(R.drawable.reply_ok);
    			replyDescription = String.format(getResources().getString(R.string.prescription_accepted), AppUtils.formatDateLocalized(this, utcDateTime), AppUtils.formatHour(this, utcDateTime));
    		} else if (prescription.statusCode == Prescription.STATUS_DENIED) {
    			imageView.setImageResource(R.drawable.reply_denied);
    			replyDescription = String.format(getResources().getString(R.string.prescription_denied), AppUtils.formatDateLocalized(this, utcDateTime), AppUtils.formatHour(this, utcDateTime));
    		}

    		responseDesc.setText(replyDescription);
    		responseMessage.setText(prescription.replyMessage);

			// The reply block is made visible only on this path. For a pending prescription its
			// visibility stays as the layout sets it.
			responseLayout.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * When offline, shows an information dialog and deletes nothing. When online, posts request_id
     * and code_pin to "mpm/v3/advice_delete" and acts on the reply asynchronously.
     */
    private void deletePrescription() {
    	if (!AppUtils.isNetworkAvailable(this)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(PrescriptionDetailsActivity.this);
    		builder.setMessage(R.string.delete_prescritpion_alert)
    		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
    		{
    			// The handler is empty because the dialog dismisses itself when the button is
    			// pressed.
    			public void onClick(DialogInterface dialog, int which)
    			{
    			}
    		});

    		builder.show();
		} else {
	    	RequestParams params = AppUtils.buildRequestParams(this);
	    	params.put("request_id", prescription.prescriptionId);
	    	params.put("code_pin", String.valueOf(account.codePin));

	    	AsyncJsonResponseHandler jsonHandler = new AsyncJsonResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					// Only an empty JSON object counts as success. Any other body leaves both the
					// record and the screen as they are.
					if (response.length() == 0) {
						// The local row and its picture are removed only after the server has
						// accepted the deletion.
						prescription.deleteWithPicture();
						PrescriptionDetailsActivity.this.finish();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					// A failed request only shows a toast; the prescription stays stored.
					ToastHelper.show(PrescriptionDetailsActivity.this, R.string.connexion_inexistant,
							getLayoutInflater(), false, Toast.LENGTH_SHORT);
				}
			};

			// Building the socket factory from the account's keys can throw. In that case the
			// error is logged, no request is sent and the user sees no message.
			try {
				apiClient.postWithFactory("mpm/v3/advice_delete", params, jsonHandler,
						AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
			} catch (Exception e) {
				Log.e(logTag, "Error when getting socket factory", e);
			}
		}
    }


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_details);
        this.setTitle(R.string.photo_sent);

        // On récupère le profil de la dernière activité
        Long lastActivityId = ((ObnorioApplication) this.getApplication()).getLastActivity();
        account = new Account();

        // The account is looked up by the id the application stores as its last activity.
        account = new Select()
		.from(Account.class)
		.where("id = ?", lastActivityId)
		.executeSingle();


        apiClient = ObnorioApplication.getInstance().getApiClient();

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    	// Runs last because it needs the content view set and relies on the account and client
    	// fields assigned above.
    	loadPrescription();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete action is added in code, with no menu resource.
		MenuItem item = menu.add(R.string.delete);
		item.setIcon(R.drawable.icon_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem _item) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(PrescriptionDetailsActivity.this);

            	builder.setMessage(R.string.alert_delete_prescription)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    	// The deletion starts only after the user confirms with "yes".
                    	deletePrescription();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });

            	builder.show();
                // Returning false does not consume the click, so the normal options-item handling
                // still runs after the dialog is shown.
                return false;
            }

        });

		return super.onCreateOptionsMenu(menu);
	}


	@Override
    protected void onDestroy() {
    	// photo is null when the picture could not be decoded, so the null check is needed before
    	// recycling.
    	if (photo != null) {
    		photo.recycle();
		}

    	super.onDestroy();
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();                        // IMPORTANT pour ActionBar

		// The action bar's up button simply finishes this screen.
		if (id == android.R.id.home) {                   // IMPORTANT pour ActionBar
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
