/*
 * Shows a single advice record, loaded from the local database by the id passed in the intent,
 * with its sender, pharmacy, date, message, an optional photo thumbnail and, for some status
 * codes, the reply. onCreate looks up the account before loadAdvice runs, so deleteAdvice can
 * later read its pin and keys. Deleting goes through a confirmation dialog in the options menu,
 * then a POST to the advice_delete endpoint over a socket factory built from the account's key
 * pair. Only an empty JSON reply removes the local row and closes the screen.
 */
package com.obnorio.application.activity.advice;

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

import androidx.appcompat.app.ActionBar;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.io.FileInputStream;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class AdviceDetailsActivity extends BaseActivity {

    private final static String TAG = AdviceDetailsActivity.class.getSimpleName();

    /**
     * Row shown on screen; set by loadAdvice and used again by the photo click listener and by
     * deleteAdvice.
     */
    private Advice advice;
    /**
     * Account whose id the application reports as last active; it supplies the pin and keys for
     * the delete request.
     */
    private Account account;
    private ApiClient apiClient;
    /**
     * 200x200 thumbnail of the advice picture; onDestroy checks it for null before recycling,
     * since it is not set when there is no picture.
     */
    private Bitmap photo;

    private void loadAdvice() {
        // -1 marks a missing extra; in that case the activity closes before touching any view.
        long id = getIntent().getLongExtra("advice_id", -1);

        if (id != -1) {
            advice = new Select().from(Advice.class).where("id = ?", id).executeSingle();
        } else {
            finish();
            return;
        }

        TextView txtName = findViewById(R.id.advice_details_name);
        TextView txtPharmacy = findViewById(R.id.advice_details_pharmacy);
        TextView txtDate = findViewById(R.id.advice_details_date);
        TextView txtMessage = findViewById(R.id.advice_details_message);
        ImageView imgPhoto = findViewById(R.id.advice_details_photo);

        // The heading takes a localized date and an hour from the same parsed timestamp and fills
        // them into the advice_date format string.
        Date date = AppUtils.parseDateTime(advice.date);
        String strDate = String.format(getResources().getString(R.string.advice_date),
                AppUtils.formatDateLocalized(this, date), AppUtils.formatHour(this, date));

        txtName.setText(String.format("%s %s", advice.account.firstName, advice.account.lastName));
        txtPharmacy.setText(AppUtils.getNameByCip(advice.pharmacyName));
        txtDate.setText(strDate);
        txtMessage.setText(advice.message);

        // The picture field holds a file path; without one, no thumbnail or click handler is set
        // up.
        if (advice.picture != null) {
            try {
                FileInputStream fis = new FileInputStream(advice.picture);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, so a 4000x3000 file decodes to
                // 2000x1500, a quarter of the pixels, before cropping.
                options.inSampleSize = 2;
                Bitmap sampledPhoto = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                // extractThumbnail scales and center-crops to a square 200x200 bitmap, after which
                // the larger sampled bitmap is no longer needed and its memory is released.
                photo = ThumbnailUtils.extractThumbnail(sampledPhoto, 200, 200);
                sampledPhoto.recycle();
            } catch (Exception e) {
                Log.e(TAG, "Error when getting picture", e);
            }
            // photo may be null here if decoding threw, in which case the view shows no image, yet
            // the click handler below is still attached.
            imgPhoto.setImageBitmap(photo);
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AdviceDetailsActivity.this, AdvicePhotoActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole Advice is passed as a Serializable so the photo screen can read
                    // the picture path, date and message without a database query.
                    bundle.putSerializable("advice", advice);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // Status code 3 leaves the reply block hidden; any other code makes it visible, but only
        // codes 1 and 2 set an icon and a dated reply line, so other codes show an empty
        // description.
        if (advice.statusCode != 3) {
            LinearLayout response = findViewById(R.id.advice_details_response);
            ImageView imgResponse = findViewById(R.id.advice_details_response_image);
            TextView txtReply = findViewById(R.id.advice_details_response_description);
            TextView txtResponseMessage = findViewById(R.id.advice_details_response_message);

            Date replyDate = AppUtils.parseDateTime(advice.replyDate);

            String replyMessage = "";
            if (advice.statusCode == 1) {
                imgResponse.setImageResource(R.drawable.reply_ok);
                replyMessage = String.format(getResources().getString(R.string.advice_accepted),
                        AppUtils.formatDateLocalized(this, replyDate), AppUtils.formatHour(this, replyDate));
            } else if (advice.statusCode == 2) {
                imgResponse.setImageResource(R.drawable.reply_denied);
                replyMessage = String.format(getResources().getString(R.string.advice_denied),
                        AppUtils.formatDateLocalized(this, replyDate), AppUtils.formatHour(this, replyDate));
            }
            txtReply.setText(replyMessage);
            txtResponseMessage.setText(advice.replyMessage);
            response.setVisibility(View.VISIBLE);
        }
    }

    private void deleteAdvice() {
        // Without a network connection nothing is sent and an alert is shown instead; the local
        // row is kept.
        if (AppUtils.isNetworkAvailable(this)) {
            RequestParams params = AppUtils.buildRequestParams(this);
            // The server identifies the advice by its remote adviceId, not by the local row id
            // used in the intent.
            params.put("request_id", advice.adviceId);
            params.put("code_pin", String.valueOf(account.codePin));
            AsyncJsonResponseHandler deleteHandler = new AsyncJsonResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    ToastHelper.show(AdviceDetailsActivity.this, R.string.connexion_inexistant, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // Only an empty JSON object counts as success: the local row is removed and
                    // the screen closes; a non-empty body leaves both in place with no message.
                    if (jsonObject.length() == 0) {
                        advice.remove();
                        finish();
                    }
                }
            };
            try {
                // The TLS socket factory is built for each request from the account's public and
                // private key; if building it or posting throws, the error is only logged and the
                // user sees nothing.
                apiClient.postWithFactory("mpm/v3/advice_delete", params, deleteHandler,
                        AppUtils.createSslSocketFactory(
                                account.publicKey,
                                account.privateKey));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // The close button's handler is empty, so pressing it only dismisses the dialog.
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box
                    .setMessage(R.string.delete_prescritpion_alert)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alert_box.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_details);
        setTitle(R.string.advice_details_title);

        apiClient = ObnorioApplication.getInstance().getApiClient();
        // The account must be loaded before loadAdvice runs, because the delete path reads its pin
        // and keys.
        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();
        account = new Account();
        account = new Select().from(Account.class).where("id = ?", accountId).executeSingle();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadAdvice();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The delete item is added in code, not inflated from a menu resource, so it has no fixed
        // item id.
        MenuItem mi = menu.add(R.string.delete);
        mi.setIcon(R.drawable.icon_delete);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AlertDialog.Builder builderConfirmDelete = new AlertDialog.Builder(AdviceDetailsActivity.this);
                builderConfirmDelete
                        .setMessage(R.string.alert_delete_advice)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Deletion starts only after the user confirms; the cancel
                                        // handler does nothing beyond dismissing.
                                        deleteAdvice();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                builderConfirmDelete.show();
                // Returning false leaves the click unconsumed, so onOptionsItemSelected also runs;
                // it matches only the home id and hands this item to the superclass.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (photo != null) {
            // Releases the thumbnail's pixel memory as the activity is destroyed.
            photo.recycle();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow, enabled in onCreate, just closes this screen and returns to the previous
        // one.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
