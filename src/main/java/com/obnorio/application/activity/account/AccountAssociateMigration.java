/*
 * Lets the user migrate the account currently selected in the app by entering an email, a
 * four-digit PIN and a birth date, then sends these with that account's association ids,
 * prescriptions as XML and advice ids to the retrieve_association endpoint. The JSON reply is
 * turned into one new local account per returned person. Each account is saved, linked to the
 * pharmacies in the reply, synced with moments and invoices, and then gets a certificate through a
 * PKCS#10 request posted to the URL given in the reply. The pendingCertificates field counts the
 * certificate replies still awaited. Only when the last one arrives does a dialog appear; it
 * deletes the old account and restarts the app at HomeActivity. onCreate sets apiClient, activity
 * and dateFormat before initViews, whose listeners read those fields.
 */
package com.obnorio.application.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.FcmToken;
import com.obnorio.application.ui.ObnorioEditText;
import com.obnorio.application.ui.ToastHelper;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAssociateMigration extends Activity {

    private static final String TAG = "AccountAssociateMigrati";
    private ApiClient apiClient;
    private ProgressBar progressBar;

    /**
     * Set at key-down when backspace is pressed on an empty PIN box, and read at the matching
     * key-up to move focus back one box.
     */
    private boolean deleting = false;
    private DatePickerDialog dateDialog;
    /**
     * The display pattern "dd/MM/yyyy" used by the date picker; the validate handler depends on
     * its slash-separated day, month, year order when it rebuilds the date.
     */
    private SimpleDateFormat dateFormat;
    /**
     * The same object as this, set in onCreate and used to reach the application object from inner
     * classes.
     */
    private Activity activity;
    // Certificates still awaited for the persons of the last reply; the dialog waits for them all.
    private int pendingCertificates;

    /**
     * Returns "" for null or empty input and changes only the first character: "acme" becomes
     * "Acme", and "Acme" is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // end-point pour migration de MWS
    private void retrieveAssociation(String email, String codePin, String dob){
        // Starts from the common request parameters and adds the migration fields; lastupdate "0"
        // is sent as a fixed value.
        RequestParams params = AppUtils.buildRequestParams(this);

        params.put("unique_id", email);
        params.put("lastupdate", "0");
        params.put("code_pin", codePin);
        params.put("dob", dob);
        params.put("token", FcmToken.getToken());
        params.put("device_model", getDeviceModel());

        // The last-activity id must match a stored Account, because its methods are called right
        // below; this account is the one being migrated and is deleted once the user confirms.
        Long id = ((ObnorioApplication) activity.getApplication()).getLastActivity();
        Account storedAccount = new Select().from(Account.class).where("id = ?", id).executeSingle();

        // ids des associations OFFIMOBILES
        params.put("ids_offimobile", storedAccount.getAssociationIds());
        // contenu de la table Prescription en XML
        params.put("ids_photo_ordo", new ByteArrayInputStream(Prescription.toXml(storedAccount.getId()).getBytes(Charset.forName("UTF-8"))), "filename", "text/XML");
        // photos conseil du compte
        params.put("ids_photo_conseil", Advice.getIdsByAccount(storedAccount.getId()));

        AsyncJsonResponseHandler asyncJsonResponseHandler = new AsyncJsonResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                // Any parse, key or CSR-building exception lands in the outer catch and shows the
                // invalid-codes toast, but accounts already saved in earlier loop passes stay in
                // the database.
                try {
                        String login;
                        String password;
                        String dn;
                        String url;

                        //parsing certificate info
                        login = response.getJSONObject("certificateInfos").getString("login");
                        password = response.getJSONObject("certificateInfos").getString("password");
                        dn = response.getJSONObject("certificateInfos").getString("dn");
                        url = response.getJSONObject("certificateInfos").getString("url");

                        // fournisseur Bouncy Castle pour la génération des clés
                        Security.insertProviderAt(new BouncyCastleProvider(), 1);

                        // generate RSA keys
                        KeyPairGenerator gen;
                        java.security.KeyPair keyPair;
                        // A single 2048-bit RSA key pair is made per reply and shared by every
                        // person's account; each account stores the private key as Base64 text
                        // with DEFAULT flags, which include line breaks.
                        gen = KeyPairGenerator.getInstance("RSA");
                        gen.initialize(2048);
                        keyPair = gen.generateKeyPair();
                        java.security.PrivateKey privateKey = keyPair.getPrivate();
                        final String sPrivateKey = android.util.Base64.encodeToString(privateKey.getEncoded(), android.util.Base64.DEFAULT);

                        //save informations into database
                        JSONArray persons = response.getJSONArray("persons");
                        // Set before any certificate request is posted, so it equals the number of
                        // CSRs this loop sends; with an empty persons array nothing is posted and
                        // no dialog follows.
                        pendingCertificates = persons.length();
                        for (int i = 0; i < persons.length(); i++) {
                            JSONObject person = persons.getJSONObject(i);
                            final Account account = new Account();
                            account.firstName = person.getString("firstname");
                            account.lastName = person.getString("lastname");
                            // Optional fields are copied only when present and non-empty;
                            // otherwise the Account defaults stay.
                            if (person.has("phone_number") && !person.getString("phone_number").isEmpty()) {
                                account.phone = person.getString("phone_number");
                            }
                            if (person.has("gender") && !person.getString("gender").isEmpty()) {
                                account.gender = person.getString("gender");
                            }
                            if (person.has("dob") && !person.getString("dob").isEmpty()) {
                                account.birthDate = person.getString("dob");
                            }

                            // For a model not yet saved, default moments are created and alarms
                            // stay off; they are switched on only once the certificate is stored.
                            if (account.getId() == null) {
                                account.createDefaultMoments(AccountAssociateMigration.this);
                                account.alarmIsActivated = false;
                            }
                            // The picture stays blank until the certificate arrives, when the
                            // migrated account's picture is copied over.
                            account.picture = "";

                            account.privateKey = sPrivateKey;
                            // The PIN, association id and uid come from the top level of the
                            // reply, so every person gets the same values; a person without an
                            // email falls back to the one typed in.
                            account.codePin = response.getString("code_pin");
                            account.email = person.has("email") ? person.getString("email") : email;
                            account.associationId = response.getString("association_id");
                            account.uid = response.getString("uid");
                            account.accountCertified = true;
                            // Saving here, before the pharmacy lookups and the CSR, gives the
                            // handlers below an existing row to link associations and invoices to,
                            // and the later save in the certificate handler updates that same row.
                            account.save();

                            // Failures in the pharmacy, moment or invoice steps are only logged,
                            // so the certificate request for this person is still sent.
                            try {
                                if (response.has("pharmacies")){
                                    final String association_id = response.getString("association_id");

                                    final JSONArray pharma = response.getJSONArray("pharmacies");
                                    if(pharma.length() > 0){
                                        // The pharmacies array sits at the top level of the reply,
                                        // so it is walked once per person: with 2 persons and 3
                                        // pharmacies, 6 lookups are posted, each linking its
                                        // pharmacy to that person's account.
                                        for(int j=0;j<pharma.length();j++){
                                            String id = pharma.getJSONObject(j).getString("id");
                                            // True only when lsoInstalled is exactly 1.
                                            final Boolean lsoInstalled = pharma.getJSONObject(j).getInt("lsoInstalled") == 1;
                                            RequestParams params = AppUtils.buildRequestParams(getApplicationContext());
                                            params.put("lastupdate", "0");
                                            // The CIP is wrapped in single quotes, so CIP 123 is
                                            // sent as '123'.
                                            params.put("pharmacy_cips", "'"+pharma.getJSONObject(j).getString("CIP")+"'");

                                            AsyncJsonResponseHandler asyncJsonResponseHandler = new AsyncJsonResponseHandler(){
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    // Builds the pharmacy from the lookup reply, using
                                                    // the id and the lsoInstalled flag captured from the
                                                    // association reply, then marks it favourite and
                                                    // links it to this account under the association id.
                                                    Pharmacy pharmacy = Pharmacy.fromJsonWithLocale(response, id, lsoInstalled);
                                                    pharmacy.favorite = true;
                                                    pharmacy.save();
                                                    Association.saveAssociation(association_id, account, pharmacy);
                                                    super.onSuccess(statusCode, headers, response);
                                                }
                                            };

                                            apiClient.postOffimobile("whatsup2.php", params, asyncJsonResponseHandler);
                                        }
                                    }
                                }
                                if (response.has("moments")) { // if the server mws data has moments, sync them into phone db
                                    JSONArray moments = response.getJSONArray("moments");
                                    account.updateMomentTimes(moments);
                                }
                                if(response.has("invoices")) { // if the mws server returns invoices
                                    JSONArray invoices = response.getJSONArray("invoices");
                                    Invoice.saveAllFromJson(AccountAssociateMigration.this, account, invoices);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, Log.getStackTraceString(ex), ex);
                            }
                            //lance la requète de création de certificat
                            java.security.PublicKey publicKey = keyPair.getPublic();
                            // The CSR is signed with SHA1withRSA using the shared private key,
                            // with the subject taken from dn, and is then written out as PEM text.
                            ContentSigner signatureAlgorithm = new JcaContentSignerBuilder("SHA1withRSA").build(privateKey);
                            X500Principal subject = new X500Principal(dn);

                            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
                            PKCS10CertificationRequest csr = builder.build(signatureAlgorithm);

                            StringWriter textOut = new StringWriter();
                            PEMWriter pemWriter = new PEMWriter(textOut);
                            pemWriter.writeObject(csr);
                            // Closing the PEM writer flushes the encoded request into textOut
                            // before it is sent.
                            pemWriter.close();
                            textOut.close();

                            RequestParams paramsCsr = AppUtils.buildRequestParams(getApplicationContext());
                            paramsCsr.put("user", login);
                            paramsCsr.put("password", password);
                            paramsCsr.put("pkcs10req", textOut);
                            paramsCsr.put("resulttype", "1");

                            // A reply that parses as JSON is ignored here; only the string-body
                            // path below stores a certificate.
                            AsyncJsonResponseHandler certificateHandler = new AsyncJsonResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response){
                                    // Forwards a JSON failure to the string overload with a null
                                    // body, so there is one handling path.
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }
                                // The certificate comes as plain text with status 200; an HTTP
                                // error or a failed connection stores nothing and is told.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                                    // The loader is hidden on every certificate reply, not only
                                    // the last one.
                                    progressBar.setVisibility(View.GONE);
                                    if (statusCode != 200) {
                                        ToastHelper.show(AccountAssociateMigration.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    // The response text becomes the public key, and lastUpdate is
                                    // whole epoch seconds, so 5500 ms gives "5".
                                    account.publicKey = responseString;
                                    account.lastUpdate = String.valueOf(System.currentTimeMillis() / 1000);
                                    account.alarmIsActivated = true;
                                    account.picture = storedAccount.picture;
                                    account.save();
                                    AlarmScheduler.scheduleAlarms(AccountAssociateMigration.this, account);
                                    // With 3 persons, the first two successful replies return here
                                    // and the third shows the toast and the dialog; a non-200
                                    // reply returns earlier without counting down, so the dialog
                                    // then does not appear.
                                    if (--pendingCertificates > 0) {
                                        return;
                                    }
                                    ToastHelper.show(AccountAssociateMigration.this, R.string.save_account_ok, R.string.toast_account_created, getLayoutInflater(), true, Toast.LENGTH_SHORT);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountAssociateMigration.this);
                                    builder.setTitle(R.string.association_warning_title)
                                            .setMessage(R.string.association_warning_message)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The dialog cannot be cancelled, so OK is the only
                                                    // way on: it deletes the migrated account and makes
                                                    // this handler's account the last activity. With
                                                    // several persons, that is the one whose certificate
                                                    // arrived last. It then flags syncing and clears the
                                                    // task to open HomeActivity.
                                                    storedAccount.delete();
                                                    ((ObnorioApplication) activity.getApplication()).setLastActivity(account.getId());
                                                    ((ObnorioApplication) activity.getApplication()).setSyncing(true);
                                                    Intent i = new Intent(AccountAssociateMigration.this, HomeActivity.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            };
                            apiClient.postForm(url, paramsCsr, certificateHandler);
                        }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    progressBar.setVisibility(View.GONE);
                    ToastHelper.show(AccountAssociateMigration.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }
            // JSON-object and JSON-array failures both fall through to the string overload, so
            // every failure of the main request hides the loader and shows the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response){
                onFailure(statusCode, headers, (String) null, throwable);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response){
                onFailure(statusCode, headers, (String) null, throwable);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                progressBar.setVisibility(View.GONE);
                ToastHelper.show(AccountAssociateMigration.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
            }
        };
        // Shown before posting; it is hidden by a failure handler, the outer catch, or a
        // certificate reply.
        progressBar.setVisibility(View.VISIBLE);
        // The endpoint is posted as an absolute URL built from the client's base URL.
        apiClient.postAbsolute(apiClient.getBaseUrl() + "/public/mpm/v3/retrieve_association", params, asyncJsonResponseHandler);
    }

    private void initViews() {
        final ObnorioEditText email = findViewById(R.id.email_entered);

        progressBar = findViewById(R.id.association_mws_loader);
        final EditText digit1 = findViewById(R.id.mdp_digit_1);
        final EditText digit2 = findViewById(R.id.mdp_digit_2);
        final EditText digit3 = findViewById(R.id.mdp_digit_3);
        final EditText digit4 = findViewById(R.id.mdp_digit_4);

        // Backspace works in two phases: key-down on an empty box sets deleting, and key-up moves
        // focus to the previous box and empties it. With focus in an empty digit3, one backspace
        // clears digit2 and focuses it. In digit1 the flag is only reset. Returning false keeps
        // normal deletion working.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && v.hasFocus()) {
                    if (((EditText) v).getText().toString().isEmpty())
                        deleting = true;
                }

                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && deleting) {
                    if (digit2.hasFocus()){
                        digit1.requestFocus();
                        digit1.setText("");
                    } else if (digit3.hasFocus()){
                        digit2.requestFocus();
                        digit2.setText("");
                    }else if (digit4.hasFocus()){
                        digit3.requestFocus();
                        digit3.setText("");
                    }
                    deleting = false;
                }
                return false;
            }
        };

        digit1.setOnKeyListener(keyListener);
        digit2.setOnKeyListener(keyListener);
        digit3.setOnKeyListener(keyListener);
        digit4.setOnKeyListener(keyListener);

        // Moves focus on once a box holds one character and hides the keyboard after the fourth.
        // Clearing a box with setText("") gives length 0, so the key listener's clearing never
        // triggers a move.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1 && digit1.hasFocus()) {
                    digit2.requestFocus();
                } else if (s.length() == 1 && digit2.hasFocus()) {
                    digit3.requestFocus();
                } else if (s.length() == 1 && digit3.hasFocus()) {
                    digit4.requestFocus();
                } else if (s.length() == 1 && digit4.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(digit4.getWindowToken(), 0);
                }
            }
        };

        digit1.addTextChangedListener(textWatcher);
        digit2.addTextChangedListener(textWatcher);
        digit3.addTextChangedListener(textWatcher);
        digit4.addTextChangedListener(textWatcher);

        // Returns false in every case, so the keyboard's default Done handling still runs.
        digit4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0) {
                    } else {
                    }
                }
                return false;
            }
        });

        final ObnorioEditText dob = findViewById(R.id.associate_dob);
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateDialog.show();
            }
        });

        Calendar c = Calendar.getInstance();
        // The picker opens on today's date; onDateSet's month is zero-based like Calendar's, so it
        // is passed straight to set and only the date part is formatted.
        dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.set(year, month, day);
                dob.setText(dateFormat.format(c.getTime()));        }
        },  c.get(Calendar.YEAR),  c.get(Calendar.MONTH),  c.get(Calendar.DAY_OF_MONTH));

        LinearLayout valider = findViewById(R.id.valider_association_mws);
        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four digits, the birth date and the email must be non-empty; otherwise only
                // the invalid-codes toast is shown.
                if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0 && dob.length() > 0 && email.length() > 0) {
                    String pin = digit1.getText().toString() + digit2.getText().toString() + digit3.getText().toString() + digit4.getText().toString();

                    // Splitting the dd/MM/yyyy text on "/" yields day, month and year, which are
                    // reassembled in year-month-day order for the request.
                    String[] date = dob.getText().toString().split("/");

                    String dobCorrected = date[2]+"-"+date[1]+"-"+date[0];

                    retrieveAssociation(email.getText().toString(), pin, dobCorrected);
                } else {
                    ToastHelper.show(AccountAssociateMigration.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }
        });

        // Closing returns to AccountSelectionMWS and clears the task, so this screen is not left
        // on the back stack.
        ImageView close = findViewById(R.id.association2Close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), AccountSelectionMWS.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * The comparison is case-sensitive: manufacturer "acme" with model "X1" gives "Acme X1", while
     * model "acme X1" already starts with the manufacturer and also gives "Acme X1".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associate_migration);

        // These fields must be set before initViews, because its listeners and retrieveAssociation
        // read them.
        apiClient = ObnorioApplication.getInstance().getApiClient();
        activity = this;
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        initViews();
    }
}
