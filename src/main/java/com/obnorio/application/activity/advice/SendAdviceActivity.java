/*
 * Lets the user write a message of up to 350 characters to a pharmacy, optionally with a captured
 * or picked photo, and sends it to the server as an advice request. onCreate builds the birth-date
 * formats, loads the current account from the local database and may launch a camera or gallery
 * screen. onResume rebuilds the views and the pharmacy list, preselecting the first pharmacy. When
 * the application is not syncing, the send button first associates the account with the server,
 * saves the returned person data and enrols a generated RSA key through a PKCS#10 request; only
 * after a confirmation dialog does AdviceSendTask post the message. The account, selected
 * pharmacy, photo file, progress dialog and sent flag are fields shared by all of these steps, and
 * onDestroy deletes the photo unless the send succeeded.
 */
package com.obnorio.application.activity.advice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.capture.CapturePictureActivity;
import com.obnorio.application.activity.pharmacy.PharmacyListActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.FcmToken;
import com.obnorio.application.util.ImageUtils;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.ui.ObnorioTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

public class SendAdviceActivity extends BaseActivity {
    /**
     * Tag for every Log call in this class, including those inside the anonymous handlers and
     * AdviceSendTask.
     */
    private static final String logTag = "SendAdviceActivity";

    /**
     * Category and action of the tracker event sent after a confirmed send; the event name is one
     * of the two constants below, chosen by whether photoFile is set.
     */
    private static final String trackingCategory = "conseil";
    private static final String trackingAction = "Send";
    private static final String photoTrackingName = "demande_de_conseil_avec_photo";
    private static final String noPhotoTrackingName = "demande_de_conseil_sans_photo";

    /**
     * Taken from the application in onCreate and used for every request: association, pharmacy
     * refresh, certificate enrolment and the send itself.
     */
    private ApiClient apiClient;

    private ObnorioTextView accountNameView;
    private ObnorioTextView accountSurnameView;
    private ImageView accountImageView;
    /**
     * Created just before a request starts and dismissed by the reply handlers; each dismissal
     * checks isShowing first because several failure paths can reach it.
     */
    private ProgressDialog progressDialog;
    private ImageView photoView;
    private EditText messageInput;
    private Typeface lightFont;
    private Typeface mediumFont;
    /**
     * Currently selected pharmacy: set to the first list row by loadPharmacies, replaced on each
     * row tap, and read by the send button and AdviceSendTask.
     */
    private Pharmacy pharmacy;
    /**
     * Loaded from the database in loadAccount; the association reply overwrites its identity
     * fields and the certificate reply adds its keys before it is saved again.
     */
    private Account account;
    private LinearLayout pharmacyLayout;
    /**
     * Becomes true only when the server reply holds an "ordo" object; onDestroy keeps the photo
     * file only in that case.
     */
    private boolean adviceSent;
    /**
     * Set by onActivityResult; when non-null the photo is read into the request, advice.picture
     * records its path, and a different post method is used.
     */
    private File photoFile;
    /**
     * Set to this activity in loadAccount and used to reach the application object from inside the
     * listeners and handlers.
     */
    private Activity hostActivity;
    /**
     * Thumbnail built from a gallery pick; it is recycled in onDestroy.
     */
    private Bitmap photoBitmap;

    /**
     * The parser reads the stored birth date with the pattern from R.string.date_formatter, and
     * the formatter rewrites it with R.string.iso_formatter for the "dob" request field.
     */
    private SimpleDateFormat birthDateParser;
    private SimpleDateFormat birthDateFormatter;

    /**
     * Selects the account whose id the application reports as last used and shows its names and
     * avatar; it runs in onCreate, so account is already loaded when onResume builds the pharmacy
     * list.
     */
    private void loadAccount() {
        hostActivity = this;

        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();

        account = new Account();
        account = new Select().from(Account.class).where("id = ?", accountId).executeSingle();

        accountNameView = findViewById(R.id.advice_account_name);
        accountSurnameView = findViewById(R.id.advice_account_surname);
        accountImageView = findViewById(R.id.advice_account_image);

        accountNameView.setText(account.firstName);
        accountSurnameView.setText(account.lastName);

        // A non-empty stored path is decoded into a drawable from the file; a null or empty path
        // falls back to the default avatar.
        if(account.picture != null && account.picture.length() > 0) {
            Drawable image = Drawable.createFromPath(account.picture);
            accountImageView.setImageDrawable(image);
        }
        else {
            accountImageView.setImageResource(R.drawable.avatar_default);
        }

        // Starts each load with no send recorded, so onDestroy would delete any photo taken before
        // a send is confirmed.
        adviceSent = false;
    }

    /**
     * Called from onResume, so the fonts, listeners and pharmacy list are rebuilt every time the
     * screen comes back, for example after returning from the pharmacy chooser.
     */
    private void initViews() {
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd_light.otf");
        mediumFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd_medium.otf");

        photoView = findViewById(R.id.send_advice_photo);

        messageInput = findViewById(R.id.send_advice_message);
        // Places the cursor after any text already in the field.
        messageInput.setSelection(messageInput.getText().length());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final TextView messageCharsCounter = findViewById(R.id.send_advice_message_chars_counter);
        // The counter shows the characters left out of 350; for example, 20 typed characters
        // display 330.
        messageCharsCounter.setText(String.valueOf(350 - messageInput.getText().length()));

        // Recomputes the counter from the full text after every edit, so pasted and deleted text
        // are counted too.
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable edit) {
                messageCharsCounter.setText(String.valueOf(350 - edit.toString().length()));
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
        });

        pharmacyLayout = findViewById(R.id.list_item_advice_add_pharmacy_layout);
        // Opens the pharmacy list in choosing mode; any pharmacy added there shows up because
        // onResume calls initViews, which rebuilds the list.
        pharmacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SendAdviceActivity.this, PharmacyListActivity.class);
                intent.putExtra("choose_a_pharmacy", true);
                startActivity(intent);
            }
        });

        // Must run after pharmacyLayout is assigned, since loadPharmacies makes that layout
        // visible, and after loadAccount, since its query uses the account id.
        loadPharmacies();

        Button sendButton = findViewById(R.id.send_advice_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before any dialog, toast or progress dialog appears.
                InputMethodManager imm = (InputMethodManager)SendAdviceActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

                // A send needs an account, a selected pharmacy and that pharmacy's acceptsAdvice
                // flag; otherwise the else-if chain below toasts about the first of these checks
                // that failed, in that order.
                if (account != null && pharmacy != null && pharmacy.acceptsAdvice) {

                    // Without a network only an informational dialog is shown; its close button
                    // does nothing else and no request is made.
                    if (!AppUtils.isNetworkAvailable(SendAdviceActivity.this)) {
                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(SendAdviceActivity.this);
                        mAlertDialog.setMessage(R.string.sending_advice_alert)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                        mAlertDialog.show();
                    } else {

                        // A pharmacy whose prescription value is 0 only gets a toast and nothing
                        // is sent.
                        if (pharmacy.prescription == 0) {
                            ToastHelper.show(SendAdviceActivity.this, R.string.no_lso_installed,
                                    getLayoutInflater(), false, Toast.LENGTH_SHORT);
                        } else {
                            // The application's syncing flag picks the path: false runs
                            // association and certificate enrolment before sending, true sends at
                            // once. The enrolment dialog sets the flag to true, so a later press
                            // skips straight to the send.
                            if(!((ObnorioApplication)hostActivity.getApplication()).getSyncing()) {
                                progressDialog = ProgressDialog.show(SendAdviceActivity.this, "",
                                        getResources().getString(R.string.sending_message_advice), true);

                                // Handles the reply of the association request posted at the end
                                // of this branch; its onSuccess drives key generation, account
                                // update, pharmacy refresh and certificate enrolment.
                                AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {

                                    // Shared failure path for this handler, the nested certificate
                                    // handler and the catch around onSuccess: it dismisses the
                                    // progress dialog, shows the failure toast and logs the text
                                    // and cause.
                                    private void handleFailure(String responseString, Throwable throwable) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        ToastHelper.show(SendAdviceActivity.this, R.string.sending_prescription_ko,
                                                getLayoutInflater(), false, Toast.LENGTH_SHORT);
                                        Log.e(logTag, "Error when calling associate service : " + responseString, throwable);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        handleFailure(responseString, throwable);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                                        // The JSON-error variant has no response text, so an empty
                                        // string is logged in its place.
                                        handleFailure("", e);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                        try {

                                            // All four enrolment values come from the
                                            // "certificateInfos" object; a missing key throws,
                                            // which the outer catch turns into handleFailure.
                                            final String login = response.getJSONObject("certificateInfos").getString("login");
                                            final String password = response.getJSONObject("certificateInfos").getString("password");
                                            String dn = response.getJSONObject("certificateInfos").getString("dn");
                                            String url = response.getJSONObject("certificateInfos").getString("url");

                                            // Registers Bouncy Castle at the highest priority
                                            // before any key generation or signing, so the RSA
                                            // generator and the SHA1withRSA signer below are taken
                                            // from the provider list with it first.
                                            Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);

                                            // One 2048-bit RSA pair is generated per association
                                            // reply; its private key signs the request and its
                                            // public key goes into it.
                                            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                                            keyPairGenerator.initialize(2048);
                                            KeyPair keyPair = keyPairGenerator.generateKeyPair();

                                            PrivateKey privateKey = keyPair.getPrivate();

                                            // The PKCS#8 encoding of the private key as Base64
                                            // text; it is written to the account only when the
                                            // certificate arrives.
                                            String privateKeyAsString = Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT);

                                            final JSONArray persons = response.getJSONArray("persons");

                                            // Only the first person is written onto the account: each pass enrols and sends again.
                                            for (int i = 0; i < Math.min(persons.length(), 1); i++) {
                                                JSONObject person = persons.getJSONObject(i);
                                                account.firstName = person.getString("firstname");
                                                account.lastName = person.getString("lastname");

                                                // The phone number is replaced only when the reply
                                                // has a non-empty one; otherwise the existing value
                                                // is kept.
                                                if (person.has("phone_number") && person.getString("phone_number").length() > 0) {
                                                    account.phone = person.getString("phone_number");
                                                }

                                                account.gender = person.getString("gender");
                                                account.birthDate = person.getString("dob");

                                                // A null id means the account row has never been
                                                // saved, so default moments are created and alarms
                                                // stay off until enrolment turns them on.
                                                if (account.getId() == null) {
                                                    account.createDefaultMoments(SendAdviceActivity.this);
                                                    account.alarmIsActivated = false;
                                                }

                                                // The PIN, association id and uid are read from the
                                                // top level of the response, not from the person
                                                // object.
                                                account.codePin = response.getString("code_pin");
                                                account.email = person.getString("email");
                                                account.associationId = response.getString("association_id");
                                                account.uid = response.getString("uid");

                                                // Saved before enrolment, so if the certificate
                                                // request fails the account keeps the server's
                                                // person data but has no keys.
                                                account.save();

                                                // Errors in the pharmacy, moment or invoice data are
                                                // only logged here, so enrolment continues even if
                                                // this part fails.
                                                try {

                                                    if (response.has("pharmacies")) {

                                                        String associationId = response.getString("association_id");

                                                        final JSONArray associationPharmacies = response.getJSONArray("pharmacies");

                                                        if (associationPharmacies.length() > 0) {

                                                            // Each associated pharmacy gets its own refresh
                                                            // request with lastupdate "0" and its CIP wrapped in
                                                            // single quotes; the id and lsoInstalled value are
                                                            // captured per iteration for that request's handler.
                                                            for (int j = 0; j < associationPharmacies.length(); j++) {

                                                                String pharmacyId = associationPharmacies.getJSONObject(j).getString("id");
                                                                int lsoInstalled = associationPharmacies.getJSONObject(j).getInt("lsoInstalled");
                                                                RequestParams pharmaciesParams = AppUtils.buildRequestParams(getApplicationContext());
                                                                pharmaciesParams.put("lastupdate", "0");
                                                                pharmaciesParams.put("pharmacy_cips", "'" + associationPharmacies.getJSONObject(j).getString("CIP") + "'");

                                                                AsyncJsonResponseHandler pharmacyResponseHandler = new AsyncJsonResponseHandler() {
                                                                    @Override
                                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                                        // Builds the pharmacy from the refresh reply,
                                                                        // treating lsoInstalled 1 as installed, marks it
                                                                        // favourite, saves it and links it to the account
                                                                        // through the association id; nothing else waits for
                                                                        // these replies.
                                                                        Pharmacy pharmacy = Pharmacy.fromJsonWithLocale(response, pharmacyId,
                                                                                (lsoInstalled == 1));
                                                                        pharmacy.favorite = true;
                                                                        pharmacy.save();
                                                                        Association.saveAssociation(associationId, account, pharmacy);
                                                                        super.onSuccess(statusCode, headers, response);
                                                                    }
                                                                };

                                                                apiClient.postOffimobile("whatsup2.php", pharmaciesParams, pharmacyResponseHandler);

                                                            }
                                                        }
                                                    }

                                                    // Server-supplied moment times replace the
                                                    // account's, including any defaults created just
                                                    // above for a new account.
                                                    if (response.has("moments")) {
                                                        final JSONArray moments = response.getJSONArray("moments");
                                                        account.updateMomentTimes(moments);
                                                    }

                                                    // Invoices in the reply are stored against this
                                                    // account.
                                                    if (response.has("invoices")) {
                                                        final JSONArray invoices = response.getJSONArray("invoices");

                                                        Invoice.saveAllFromJson(SendAdviceActivity.this, account, invoices);
                                                    }
                                                } catch (Exception e) {
                                                    Log.e(logTag, e.getMessage(), e);
                                                }

                                                PublicKey publicKey = keyPair.getPublic();

                                                // The certification request is signed with
                                                // SHA1withRSA using the freshly generated private
                                                // key.
                                                ContentSigner signGen = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withRSA").build(privateKey);

                                                JcaPEMWriter pemWrt;

                                                // The subject is the dn string from the response,
                                                // and the request carries the public key of the same
                                                // pair.
                                                org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder builder = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), publicKey);

                                                // The request is PEM-encoded into a string buffer;
                                                // closing the writer flushes the encoded text before
                                                // it is used as a form value.
                                                PKCS10CertificationRequest certificationRequest = builder.build(signGen);
                                                StringWriter csrString = new StringWriter();

                                                pemWrt = new JcaPEMWriter(csrString);
                                                pemWrt.writeObject(certificationRequest);
                                                pemWrt.close();
                                                csrString.close();

                                                // Enrolment form: the login and password from
                                                // certificateInfos, the PEM request and a resulttype
                                                // of "1".
                                                RequestParams certificateParams = AppUtils.buildRequestParams(getApplicationContext());
                                                certificateParams.put("user", login);
                                                certificateParams.put("password", password);
                                                certificateParams.put("pkcs10req", csrString);
                                                certificateParams.put("resulttype", "1");

                                                // The certificate comes back as a non-JSON body, hence the account is completed on failure;
                                                // an error status stores nothing.
                                                AsyncJsonResponseHandler csrResponseHandler = new AsyncJsonResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                                                        handleFailure("", e);
                                                    }

                                                    @Override
                                                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                                        // Only status 200 counts as success here; any other
                                                        // status goes to handleFailure and the account gets
                                                        // no keys. With 200, the body text s is the
                                                        // certificate.
                                                        if (i != 200) {
                                                            handleFailure(s, throwable);
                                                            return;
                                                        }
                                                        // The key is kept only with its certificate.
                                                        account.privateKey = privateKeyAsString;
                                                        // The certificate text is stored in publicKey;
                                                        // AdviceSendTask later passes publicKey and
                                                        // privateKey together to createSslSocketFactory.
                                                        account.publicKey = s;
                                                        // Stored in whole seconds; for example 1234567
                                                        // milliseconds becomes "1234".
                                                        account.lastUpdate = String.valueOf(System.currentTimeMillis() / 1000L);
                                                        // Alarms are enabled and saved before scheduling, so
                                                        // AlarmScheduler sees the account as activated.
                                                        account.alarmIsActivated = true;
                                                        account.save();
                                                        AlarmScheduler.scheduleAlarms(SendAdviceActivity.this, account);
                                                        ToastHelper.show(SendAdviceActivity.this, R.string.save_account_ok,
                                                                R.string.toast_account_created, getLayoutInflater(), true, Toast.LENGTH_SHORT);
                                                        // The dialog cannot be dismissed without OK;
                                                        // pressing OK records this account as the last one,
                                                        // sets the syncing flag and starts the send with the
                                                        // message text current at that moment. The progress
                                                        // dialog from the send press stays up until the send
                                                        // handler dismisses it.
                                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SendAdviceActivity.this);
                                                        alertDialog.setTitle(R.string.association_warning_title)
                                                                .setMessage(R.string.association_warning_message)
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        ((ObnorioApplication) hostActivity.getApplication()).setLastActivity(account.getId());
                                                                        ((ObnorioApplication) hostActivity.getApplication()).setSyncing(true);
                                                                        new AdviceSendTask(messageInput.getText().toString()).execute();
                                                                    }
                                                                });
                                                        alertDialog.setCancelable(false);
                                                        alertDialog.show();
                                                    }
                                                };

                                                // Posted to the url given in certificateInfos, not
                                                // to the API base URL.
                                                apiClient.postForm(url, certificateParams, csrResponseHandler);

                                            }
                                        } catch (Exception e) {
                                            // Any JSON, key, signing or encoding exception ends
                                            // the flow with the failure toast.
                                            handleFailure(e.getMessage(), e);
                                        }
                                    }
                                };

                                // Association form: lastupdate "0", an empty associations value,
                                // the account's identity, its CIP and, for sex, the first
                                // character of gender, so gender must be non-empty or substring
                                // throws.
                                RequestParams params = AppUtils.buildRequestParams(hostActivity);
                                params.put("lastupdate", "0");
                                params.put("associations", "");
                                params.put("name", account.lastName);
                                params.put("first_name", account.firstName);
                                params.put("email", account.email);
                                params.put("sex", account.gender.substring(0, 1));
                                params.put("phone", account.phone);
                                params.put("codecip", pharmacy.cip);

                                // Date.
                                try {
                                    // A birth date that cannot be parsed is logged and the "dob"
                                    // field is left out; the request is still sent.
                                    Date birthDate = birthDateParser.parse(account.birthDate);
                                    params.put("dob", birthDateFormatter.format(birthDate));
                                } catch (ParseException e) {
                                    Log.e(logTag, "Error when parsing birth date", e);
                                }

                                // The messaging token and device model go with the association
                                // request.
                                params.put("token", FcmToken.getToken());
                                params.put("device_model", AppUtils.getDeviceName());

                                apiClient.postForm(apiClient.getBaseUrl() + "/public/mpm/v3/associate_pharmacy_uncertified", params, responseHandler);
                            } else {
                                // Syncing already on: the progress dialog is shown and the advice
                                // is sent without association or enrolment.
                                progressDialog = ProgressDialog.show(SendAdviceActivity.this, "",
                                        getResources().getString(R.string.sending_message_advice), true);

                                new AdviceSendTask(messageInput.getText().toString()).execute();
                            }

                        }

                    }

                } else if (account == null) {
                    ToastHelper.show(SendAdviceActivity.this, R.string.advice_no_account_selected,
                            getLayoutInflater(), false, Toast.LENGTH_SHORT);
                } else if (pharmacy == null) {
                    ToastHelper.show(SendAdviceActivity.this, R.string.advice_no_pharmacy_selected,
                            getLayoutInflater(), false, Toast.LENGTH_SHORT);
                } else if(!pharmacy.acceptsAdvice) {
                    ToastHelper.show(SendAdviceActivity.this, R.string.advice_no_pharmacy_permission,
                            getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Rebuilds the pharmacy rows and selects the first one in id-descending order; an empty table
     * adds no rows and leaves the pharmacy field as it was.
     */
    private void loadPharmacies() {
        LinearLayout pharmaciesList = findViewById(R.id.send_advice_pharmacies_list);

        // The list is rebuilt on every resume, so old rows are removed first to avoid duplicates.
        pharmaciesList.removeAllViews();

        // The join query only picks the branch; both branches list every pharmacy.
        List<Pharmacy> pharmacies = new Select().from(Pharmacy.class)
                .innerJoin(Association.class).on("Pharmacies.Name = Associations.PharmacyName")
                .where("Account = ?", account.getId()).orderBy("id DESC").execute().size() > 0 ?
                new Select().from(Pharmacy.class).orderBy("id DESC").execute() :
                new Select().from(Pharmacy.class).orderBy("id DESC").execute();

        // The add-pharmacy row is shown whether or not any pharmacies exist.
        pharmacyLayout.setVisibility(View.VISIBLE);

        // Holds every row so a tap can reset all rows before highlighting the tapped one.
        final List<View> pharmacyListViews = new ArrayList<View>();

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean firstPharmacy = true;

        for(final Pharmacy pharmacyItem : pharmacies) {
            // Inflated without a parent; the row is attached to the list at the end of the loop.
            View pharmacyListView = layoutInflater.inflate(R.layout.list_item_prescription_pharmacy, null);

            final LinearLayout pharmacyView = pharmacyListView.findViewById(R.id.list_item_prescription_pharmacy_layout);
            final TextView titlePharmacyView = pharmacyListView.findViewById(R.id.list_item_prescription_pharmacy_title);
            final TextView cityPharmacyView = pharmacyListView.findViewById(R.id.list_item_prescription_pharmacy_city);
            final ImageView checkedPharmacyView = pharmacyListView.findViewById(R.id.list_item_prescription_pharmacy_check);

            titlePharmacyView.setText(pharmacyItem.name);
            cityPharmacyView.setText(pharmacyItem.city);

            pharmacyListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hide keyboard.
                    InputMethodManager imm = (InputMethodManager)SendAdviceActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

                    // Set every pharmacy to inactive.
                    for(View inactiveView : pharmacyListViews) {
                        inactiveView.findViewById(R.id.list_item_prescription_pharmacy_layout)
                                .setBackgroundResource(R.drawable.table_row);
                        ((TextView)inactiveView.findViewById(R.id.list_item_prescription_pharmacy_title))
                                .setTextColor(getResources().getColor(R.color.text_color));
                        ((TextView)inactiveView.findViewById(R.id.list_item_prescription_pharmacy_city))
                                .setTextColor(getResources().getColor(R.color.text_color_grey));
                        inactiveView.findViewById(R.id.list_item_prescription_pharmacy_check)
                                .setVisibility(View.INVISIBLE);
                    }

                    // Highlights the tapped row with the same styling used for the initial
                    // selection below.
                    pharmacyView.setBackgroundResource(R.drawable.table_row_selected);
                    titlePharmacyView.setTextColor(getResources().getColor(R.color.text_color_white));
                    cityPharmacyView.setTextColor(getResources().getColor(R.color.text_color_white));
                    checkedPharmacyView.setVisibility(View.VISIBLE);

                    // The tapped row's pharmacy becomes the send target.
                    pharmacy = pharmacyItem;
                }
            });

            // Only the first row, the one with the highest id, is preselected, so each rebuild
            // resets the selection to it.
            if(firstPharmacy) {
                pharmacyView.setBackgroundResource(R.drawable.table_row_selected);
                titlePharmacyView.setTextColor(getResources().getColor(R.color.text_color_white));
                cityPharmacyView.setTextColor(getResources().getColor(R.color.text_color_white));
                checkedPharmacyView.setVisibility(View.VISIBLE);
                pharmacy = pharmacyItem;
                firstPharmacy = false;
            }

            pharmacyListViews.add(pharmacyListView);
            pharmaciesList.addView(pharmacyListView);
        }
    }

    /**
     * Sends one advice; doInBackground does nothing, so both preparing and posting happen in
     * onPostExecute. The message text is captured when the task is created.
     */
    private class AdviceSendTask extends AsyncTask<URL, Integer, Long> {
        private final String messageText;

        /**
         * Both fields are assigned in prepareAdvice and read in postAdvice, so prepareAdvice must
         * run first.
         */
        private AsyncJsonResponseHandler responseHandler;

        private RequestParams params;

        public AdviceSendTask(String messageText) {
            this.messageText = messageText;
        }

        /**
         * Builds the Advice in memory with status code 3, not archived, the pharmacy name and, if
         * present, the photo path; it is saved only when the server confirms. It returns null.
         */
        protected Long prepareAdvice(URL... urls) {
            Advice advice = new Advice();
            advice.account = account;
            advice.date = AppUtils.formatDateTime(Calendar.getInstance().getTime());
            advice.message = messageText;
            advice.statusCode = 3;
            advice.archived = false;
            advice.pharmacyName = pharmacy.name;
            if(photoFile != null) {
                advice.picture = photoFile.getAbsolutePath();
            }

            // Both failure variants end in the string variant, which dismisses the dialog and
            // shows the send-failure toast; success is handled only for replies holding "ordo".
            responseHandler = new AsyncJsonResponseHandler() {
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(logTag, responseString);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastHelper.show(SendAdviceActivity.this, R.string.sending_advice_ko,
                            getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    // The JSON error object is logged as text, and a null object is logged as
                    // "null".
                    onFailure(statusCode, headers, String.valueOf(errorResponse), e);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        // A reply without "ordo" dismisses the dialog but saves nothing, shows no
                        // toast and leaves the screen open.
                        if (response.has("ordo")) {
                            // The server's id arrives as a string and is parsed as an integer; a
                            // non-numeric id throws, is logged below, and the advice is not saved.
                            advice.adviceId = Integer.valueOf(response.getJSONObject("ordo").getString("id"));
                            advice.save();
                            // Marks the send as done so onDestroy keeps the photo file the saved
                            // advice points to.
                            adviceSent = true;

                            org.piwik.sdk.Tracker tracker;
                            if(photoFile != null) {
                                tracker = ObnorioApplication.getInstance().getTracker();
                                TrackHelper.track().event(trackingCategory, trackingAction).name(photoTrackingName).with(tracker);
                            }
                            else {
                                tracker = ObnorioApplication.getInstance().getTracker();
                                TrackHelper.track().event(trackingCategory, trackingAction).name(noPhotoTrackingName).with(tracker);
                            }

                            ToastHelper.show(SendAdviceActivity.this, R.string.sending_advice_ok,
                                    getLayoutInflater(), true, Toast.LENGTH_SHORT);

                            // Closes the screen only after the advice is saved and the success
                            // toast is shown.
                            finish();
                        }
                    } catch(Exception e) {
                        Log.e(logTag, e.getMessage(), e);
                    }
                }
            };

            // Send form: pharmacy CIP, account PIN and uid, the message text and type "r".
            params = AppUtils.buildRequestParams(SendAdviceActivity.this);
            params.put("codecip", pharmacy.cip);
            params.put("code_pin", account.codePin);
            params.put("message", advice.message);
            params.put("type", "r");
            params.put("uid", account.uid);

            // The photo is read fully into memory in 8 KB chunks and attached as "picture.jpg"; if
            // reading fails the error is logged and the advice is sent without the picture.
            if(photoFile != null) {
                try {
                    FileInputStream fis = new FileInputStream(photoFile);
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int bufferSize = 8192;
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    while ((len = fis.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    byte[] data = byteBuffer.toByteArray();

                    params.put("picture", new ByteArrayInputStream(data), "picture.jpg");

                    fis.close();
                } catch(Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }
            }

            return null;
        }

        /**
         * Picks the post method by photo presence; both use an SSL socket factory built from the
         * account's stored certificate and private key. If that call throws, the handler's failure
         * path runs directly with status 0, so the dialog is dismissed and the failure toast
         * shown.
         */
        protected void postAdvice(Long result) {
            if(photoFile != null) {
                try {
                    apiClient.postWithFactory("mpm/v3/transordo", params, responseHandler,
                            AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
                } catch(Exception e) {
                    Log.e(logTag, Log.getStackTraceString(e), e);
                    responseHandler.onFailure(0, null, e.getMessage(), e);
                }
            }
            else {
                try {
                    apiClient.postFormSecure("mpm/v3/transordo", params, responseHandler,
                            AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
                } catch(Exception e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                    responseHandler.onFailure(0, null, e.getMessage(), e);
                }
            }
        }

        @Override
        protected Long doInBackground(URL... urls) {
            return null;
        }

        // The reply handler is bound to the thread that builds it, so it is built on the main thread.
        protected void onPostExecute(Long result) {
            // Runs on the main thread, where the reply handler is created; the fields
            // prepareAdvice sets must be ready before postAdvice reads them.
            prepareAdvice();
            postAdvice(result);
        }
    }

    /**
     * Decodes the photo at reduced size for the view: a bounds-only pass reads its size, and the
     * sample size is the smaller of the integer width and height ratios. For example, a 4000x3000
     * photo in a 1000x1000 view gives min(4, 3) = 3; a photo smaller than the view gives 0, which
     * the decoder treats as 1.
     */
    public void displayPhoto(ImageView photo, File file) {
        int targetWidth = photo.getWidth();
        int targetHeight = photo.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

        int photoWidth = bmOptions.outWidth;
        int photoHeight = bmOptions.outHeight;

        int scaleFactor = 1;
        if (targetWidth > 0 || targetHeight > 0) {
            scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);
        }

        // The second pass decodes the real pixels using the computed sample size.
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap createdBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

        // The decoded bitmap is rotated as needed by ImageUtils from the file's stored orientation
        // before it is shown.
        photo.setImageBitmap(ImageUtils.fixOrientation(file.getAbsolutePath(), createdBitmap));
        photo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1234 returns the captured file path as "picture_uri"; request 1235 returns a
        // gallery URI that is copied into a new picture file with a thumbnail. Any other result,
        // including a cancelled capture or pick, closes the screen.
        if(requestCode == 1234 && resultCode == RESULT_OK && intent != null) {
            try {
                photoFile = new File(intent.getStringExtra("picture_uri"));
                displayPhoto(photoView, photoFile);
            } catch(Exception e) {
                Log.e(logTag, e.getMessage(), e);
            }
        }
        else if(requestCode == 1235 && resultCode == RESULT_OK && intent != null) {
            photoFile = AppUtils.createPictureFile(this, "prescriptions");
            photoBitmap = AppUtils.createThumbnailFromUri(this, intent.getData(), photoFile, false);

            // A failed thumbnail leaves the view unchanged, but photoFile is still set, so the
            // send path treats the advice as having a photo.
            if(photoBitmap != null) {
                photoView.setImageBitmap(photoBitmap);
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        birthDateParser = new SimpleDateFormat(getApplicationContext().getString(R.string.date_formatter), Locale.getDefault());
        // Created without a locale argument, so it uses the default locale, like the parser.
        birthDateFormatter = new SimpleDateFormat(getApplicationContext().getString(R.string.iso_formatter));

        setContentView(R.layout.activity_advice_send);
        setTitle(R.string.send_advice_title);

        apiClient = ObnorioApplication.getInstance().getApiClient();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadAccount();

        // Hide or show image layout.
        if(getIntent().hasExtra("type")) {
            if(getIntent().getIntExtra("type", 0) == 1234) {
                Intent capturePictureIntent = new Intent(this, CapturePictureActivity.class);
                capturePictureIntent.putExtra("directory", "prescriptions");
                startActivityForResult(capturePictureIntent, 1234);
            }
            else if(getIntent().getIntExtra("type", 1) == 1235) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        1235);
            }
        }
        else {
            FrameLayout attachmentLayout = findViewById(R.id.send_advice_attachment_layout);
            attachmentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the gallery thumbnail, and deletes the photo file unless a send was confirmed, so
        // abandoned pictures do not stay on disk.
        if(photoBitmap != null) {
            photoBitmap.recycle();
        }

        if(!adviceSent && photoFile != null) {
            photoFile.delete();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button just closes the screen; any other item goes to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views and the pharmacy list are rebuilt on every resume, including the first one after
        // onCreate.
        initViews();
    }
}
