/*
 * Runs the second step of linking a pharmacy account: the user types a four-digit PIN and picks a
 * birth date. These are posted with a code from the launching intent to an association endpoint.
 * On success it creates one RSA key pair and writes each returned person into a local Account row,
 * then requests that person's pharmacies, moment times and invoices. It then sends a PKCS#10
 * signing request to a URL the server supplied. The returned certificate is stored with the
 * private key, alarms are scheduled, and a dialog opens a screen picked by the application's
 * counter. Each request is started from inside the previous request's callback.
 */
package com.obnorio.application.activity.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.advice.AdvicesActivity;
import com.obnorio.application.activity.prescription.PrescriptionsActivity;
import com.obnorio.application.activity.treatment.TreatmentsActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.FcmToken;
import com.obnorio.application.ui.ObnorioEditText;
import com.obnorio.application.ui.ToastHelper;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each step needs the one before it: the form must be valid before the association call, and the
 * association reply must arrive before the key, the account rows and the signing request can be
 * built.
 */
public class AccountCertifyMWS extends AppCompatActivity {

    private static final String TAG = "AccountCertifyMWS";

    /**
     * Holds this activity so the nested callbacks can reach the application object for the
     * last-activity id and the counter.
     */
    AppCompatActivity activity;
    private DatePickerDialog datePickerDialog;
    /**
     * The picker writes dates in this dd/MM/yyyy form, and the validate button splits on the
     * slash, so both depend on this pattern.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Sent as the "code" parameter of the association request.
     */
    private String mwsCode;
    private ProgressBar loader;
    private ApiClient apiClient;
    /**
     * Set when delete is pressed in an empty box and cleared on key release, so the jump to the
     * previous box happens once per press.
     */
    private boolean backspacePressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associate_mws_2);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        apiClient = ObnorioApplication.getInstance().getApiClient();
        activity = this;
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        // The launching intent must carry extras, because getExtras() is read without a null
        // check.
        mwsCode = this.getIntent().getExtras().getString("codeMWSFull");

        initViews();
    }

    private void initViews() {
        loader = findViewById(R.id.association_mws_loader);

        final EditText editText1 = findViewById(R.id.mdp_digit_1);
        final EditText editText2 = findViewById(R.id.mdp_digit_2);
        final EditText editText3 = findViewById(R.id.mdp_digit_3);
        final EditText editText4 = findViewById(R.id.mdp_digit_4);

        // One listener serves all four PIN boxes and works out the box from focus. For example,
        // with box 3 empty and focused, pressing delete sets the flag on key-down; on key-up focus
        // moves to box 2 and clears it. If box 3 still held a digit, key-down sees length 1, the
        // flag stays false, and the delete only erases that digit.
        View.OnKeyListener backspace = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && v.hasFocus()) {
                    // Checked on key-down, before the delete is applied, so an empty box here
                    // means it was already empty when delete was pressed.
                    if (((EditText) v).getText().toString().length() == 0) {
                        backspacePressed = true;
                    }
                }
                // Box 1 has no box before it, so with focus there the flag is simply reset.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && backspacePressed) {
                    if (editText2.hasFocus()) {
                        editText1.requestFocus();
                        editText1.setText("");
                    } else if (editText3.hasFocus()) {
                        editText2.requestFocus();
                        editText2.setText("");
                    } else if (editText4.hasFocus()) {
                        editText3.requestFocus();
                        editText3.setText("");
                    }
                    backspacePressed = false;
                }
                // Returning false lets the EditText still run its own delete handling.
                return false;
            }
        };

        editText1.setOnKeyListener(backspace);
        editText2.setOnKeyListener(backspace);
        editText3.setOnKeyListener(backspace);
        editText4.setOnKeyListener(backspace);

        // Shared by the four boxes, so it moves forward by whichever box has focus once its text
        // reaches one character. Clearing a box with setText("") during backspace gives length 0,
        // so it does not push focus forward again.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1 && editText1.hasFocus()) {
                    editText2.requestFocus();
                } else if (s.length() == 1 && editText2.hasFocus()) {
                    editText3.requestFocus();
                } else if (s.length() == 1 && editText3.hasFocus()) {
                    editText4.requestFocus();
                } else if (s.length() == 1 && editText4.hasFocus()) {
                    // The fourth box has no box after it, so a digit there closes the soft
                    // keyboard instead.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText4.getWindowToken(), 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        editText1.addTextChangedListener(textWatcher);
        editText2.addTextChangedListener(textWatcher);
        editText3.addTextChangedListener(textWatcher);
        editText4.addTextChangedListener(textWatcher);

        editText4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Validating the last digit triggers nothing
                if (actionId == EditorInfo.IME_ACTION_DONE &&
                        editText1.length() > 0 && editText2.length() > 0 && editText3.length() > 0 && editText4.length() > 0) {
                }
                // Returning false leaves the keyboard's default done handling in place.
                return false;
            }
        });

        final ObnorioEditText dobField = findViewById(R.id.associate_dob);
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is assigned further down but read only when clicked, after initViews
                // has finished.
                datePickerDialog.show();
            }
        });
        // The picker opens on today's date.
        Calendar cal = Calendar.getInstance();

        // DateDialog
        datePickerDialog = new DatePickerDialog(AccountCertifyMWS.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so year 1980, month 2, day 5
                // formats as "05/03/1980".
                newDate.set(year, month, day);
                dobField.setText(dateFormat.format(newDate.getTime()));
            }

        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        LinearLayout validateButton = findViewById(R.id.valider_association_mws);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four digits and the date must be filled, or only a toast is shown and no
                // request is sent.
                if (editText1.length() > 0 && editText2.length() > 0 && editText3.length() > 0 && editText4.length() > 0 &&
                        dobField.length() > 0) {
                    // The four digits are joined in box order, for example 1, 2, 3, 4 gives
                    // "1234".
                    String code = editText1.getText().toString() + editText2.getText().toString() + editText3.getText().toString() + editText4.getText().toString();
                    String[] dobArray = dobField.getText().toString().split("/");
                    // Reorders the picker's text to year-month-day, for example "05/03/1980"
                    // splits into 05, 03, 1980 and becomes "1980-03-05". This assumes the
                    // dd/MM/yyyy text written by the picker.
                    String dob = dobArray[2] + "-" + (dobArray[1]) + "-" + dobArray[0];

                    associate(mwsCode, code, dob);
                } else {
                    ToastHelper.show(AccountCertifyMWS.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }
        });

        ImageView closeButton = findViewById(R.id.association2Close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Builds the association request and chains the later steps in its callbacks. Here code is the
     * intent's code, code_pin is the joined four digits and dob is in year-month-day form.
     */
    private void associate(final String code, String code_pin, String dob) {
        RequestParams params = AppUtils.buildRequestParams(this);

        params.put("code", code);
        params.put("lastupdate", "0");
        params.put("code_pin", code_pin);
        params.put("dob", dob);
        // Sends the push token and device model along, so the server gets them with the
        // association.
        params.put("token", FcmToken.getToken());
        params.put("device_model", AppUtils.getDeviceName());

        // A positive last-activity id names a stored account. Its uid is sent so the server can
        // relate the new association to that account.
        if (((ObnorioApplication) activity.getApplication()).getLastActivity() > 0) {
            Account oldAccount = new Select().from(Account.class).where("id = ?", ((ObnorioApplication) activity.getApplication()).getLastActivity()).executeSingle();
            params.put("uid", oldAccount.uid);
        }

        // Handles the association reply. A parse, key or signing-request error anywhere in it
        // hides the loader and shows the invalid-codes toast.
        AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // login and password authenticate the signing request, dn becomes its subject,
                    // and url is where it is posted.
                    String login = response.getJSONObject("certificateInfos").getString("login");
                    String password = response.getJSONObject("certificateInfos").getString("password");
                    String dn = response.getJSONObject("certificateInfos").getString("dn");
                    String url = response.getJSONObject("certificateInfos").getString("url");

                    // Puts BouncyCastle first in provider order so later algorithm lookups prefer
                    // it. If it is already installed, the call leaves the order unchanged.
                    Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);

                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                    keyGen.initialize(2048);
                    // One 2048-bit key pair is made per association reply and shared by every
                    // person in the loop below.
                    KeyPair keyPair = keyGen.generateKeyPair();
                    PrivateKey privateKey = keyPair.getPrivate();
                    // Base64 of the private key's encoded form with default line wrapping. It is
                    // kept in a final local so the certificate callback can store it later.
                    final String privateKeyStr = Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT);

                    JSONArray personsArray = response.getJSONArray("persons");

                    // An empty persons array ends the handler without any further request.
                    if (personsArray.length() > 0) {
                        for (int i = 0; i < personsArray.length(); i++) {
                            JSONObject person = personsArray.getJSONObject(i);
                            final Account account;
                            // When a last-activity id is set, every person overwrites that same
                            // stored row; otherwise each person gets a fresh Account.
                            if (((ObnorioApplication) activity.getApplication()).getLastActivity() > 0) {
                                account = new Select().from(Account.class).where("id = ?", ((ObnorioApplication) activity.getApplication()).getLastActivity()).executeSingle();
                            } else {
                                account = new Account();
                            }
                            account.firstName = person.getString("firstname");
                            account.lastName = person.getString("lastname");
                            if (person.has("phone_number") && person.getString("phone_number").length() > 0) {
                                account.phone = person.getString("phone_number");
                            }
                            account.gender = person.getString("gender");
                            account.birthDate = person.getString("dob");
                            // If it's a new account creates default moments
                            if (account.getId() == null) {
                                account.createDefaultMoments(AccountCertifyMWS.this);
                                account.alarmIsActivated = false;
                            }
                            account.picture = "";
                            // The PIN, association id and uid come from the top of the response,
                            // so all persons in one reply share them.
                            account.codePin = response.getString("code_pin");
                            account.email = person.getString("email");
                            if (account.accountCertified == false) {
                                // Drops the associations stored under the previous association id
                                try {
                                    String associationId = account.associationId;
                                    new Delete().from(Association.class).where("AssociationId = ?", associationId).execute();
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                            account.associationId = response.getString("association_id");
                            account.uid = response.getString("uid");
                            account.accountCertified = true;
                            // Saved here so the account has an id before pharmacy associations and
                            // invoices refer to it.
                            account.save();

                            // Failures in pharmacies, moments or invoices are only logged, and the
                            // signing request below is still sent.
                            try {
                                if (response.has("pharmacies")) {
                                    final String assocId = response.getString("association_id");
                                    Log.e("assocId: ", assocId + "");
                                    JSONArray pharmaciesArray = response.getJSONArray("pharmacies");
                                    Log.e("crash 0", pharmaciesArray.toString());
                                    Log.e("length: ", pharmaciesArray.length() + "");
                                    if (pharmaciesArray.length() > 0) {
                                        // One request per pharmacy. Each reply arrives on its own
                                        // and may land before or after the certificate reply.
                                        for (int i2 = 0; i2 < pharmaciesArray.length(); i2++) {
                                            final String pharmacyId = pharmaciesArray.getJSONObject(i2).getString("id");
                                            // Any positive lsoInstalled value counts as installed;
                                            // 0 counts as not.
                                            final boolean lsoInstalled = pharmaciesArray.getJSONObject(i2).getInt("lsoInstalled") > 0;

                                            // A separate parameter set for each pharmacy request,
                                            // separate from the association request's.
                                            RequestParams params = AppUtils.buildRequestParams(getApplicationContext());

                                            params.put("lastupdate", "0");
                                            // The CIP value is sent wrapped in single quotes.
                                            params.put("pharmacy_cips", "'" + pharmaciesArray.getJSONObject(i2).getString("CIP") + "'");

                                            // Responsehandler
                                            AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    // The pharmacy is built from the reply plus the id
                                                    // and flag captured for this loop pass. It is saved
                                                    // as a favorite and linked to both the association
                                                    // id and the account.
                                                    Pharmacy pharmacy = Pharmacy.fromJsonWithLocale(response, pharmacyId, lsoInstalled);
                                                    pharmacy.favorite = true;
                                                    pharmacy.save();
                                                    Association.saveAssociation(assocId, account, pharmacy);

                                                    super.onSuccess(statusCode, headers, response);
                                                }
                                            };

                                            apiClient.postOffimobile("whatsup2.php", params, responseHandler);
                                        }
                                    }
                                }

                                if (response.has("moments")) {
                                    JSONArray moments = response.getJSONArray("moments");
                                    // Overwrites the account's moment times with the server's
                                    // list.
                                    account.updateMomentTimes(moments);
                                }

                                if (response.has("invoices")) {
                                    JSONArray invoices = response.getJSONArray("invoices");
                                    // Stores the returned invoices under this account.
                                    Invoice.saveAllFromJson(AccountCertifyMWS.this, account, invoices);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }

                            PublicKey publicKey = keyPair.getPublic();
                            JcaPEMWriter pemWrt;
                            // The request is signed with the private key whose public half it
                            // carries, so the receiver can check that the requester holds the key.
                            org.bouncycastle.operator.ContentSigner signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withRSA").build(privateKey);
                            // The subject comes from the server's dn string, and the public key is
                            // taken from the shared key pair.
                            PKCS10CertificationRequest csr = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), publicKey).build(signer);
                            StringWriter stringWriter = new StringWriter();
                            pemWrt = new JcaPEMWriter(stringWriter);
                            pemWrt.writeObject(csr);
                            // Closing the PEM writer flushes the encoded request into the
                            // StringWriter before it is read below.
                            pemWrt.close();
                            stringWriter.close();

                            RequestParams params = AppUtils.buildRequestParams(getApplicationContext());

                            params.put("user", login);
                            params.put("password", password);
                            // The writer holding the PEM text is passed as the parameter value.
                            params.put("pkcs10req", stringWriter);
                            params.put("resulttype", "1");

                            // Handles the certificate reply for this person. It acts only through
                            // its failure overloads.
                            AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                    // Forwards the JSON-typed failure to the string overload with
                                    // no body, so both end in one place.
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }

                                // The certificate comes as plain text with status 200, stored with
                                // its key; an HTTP error or a failed connection stores nothing and
                                // is told.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    // Hidden first so the loader goes away on both the error and
                                    // the success branch.
                                    loader.setVisibility(View.GONE);
                                    if (statusCode != 200) {
                                        ToastHelper.show(AccountCertifyMWS.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    // The Base64 private key and the certificate text are stored
                                    // together on the same account row.
                                    account.privateKey = privateKeyStr;
                                    account.publicKey = responseString;
                                    // Seconds since the epoch, for example 1700000000123 ms
                                    // becomes "1700000000".
                                    account.lastUpdate = String.valueOf(System.currentTimeMillis() / 1000L);
                                    // Alarms are enabled and scheduled only after the key and
                                    // certificate are saved.
                                    account.alarmIsActivated = true;
                                    account.save();
                                    AlarmScheduler.scheduleAlarms(AccountCertifyMWS.this, account);
                                    ToastHelper.show(AccountCertifyMWS.this, R.string.save_account_ok, R.string.toast_account_created, getLayoutInflater(), true, Toast.LENGTH_SHORT);
                                    // The dialog cannot be cancelled, so only its OK button leaves
                                    // this screen.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AccountCertifyMWS.this);
                                    alertDialog.setTitle(R.string.association_warning_title)
                                            .setMessage(R.string.association_warning_message)
                                            .setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog,
                                                                            final int id) {
                                                            ((ObnorioApplication) activity.getApplication()).setLastActivity(account.getId());
                                                            ((ObnorioApplication) activity.getApplication()).setSyncing(true);
                                                            Intent i;
                                                            // Counter values 1, 2 and 3 open prescriptions,
                                                            // advices and treatments; any other value opens the
                                                            // home screen.
                                                            if (((ObnorioApplication) activity.getApplication()).getCounter() == 1) {
                                                                i = new Intent(AccountCertifyMWS.this, PrescriptionsActivity.class);
                                                            } else if (((ObnorioApplication) activity.getApplication()).getCounter() == 2) {
                                                                i = new Intent(AccountCertifyMWS.this, AdvicesActivity.class);
                                                            } else if (((ObnorioApplication) activity.getApplication()).getCounter() == 3) {
                                                                i = new Intent(AccountCertifyMWS.this, TreatmentsActivity.class);
                                                            } else {
                                                                i = new Intent(AccountCertifyMWS.this, HomeActivity.class);
                                                            }
                                                            // These flags start the destination in a fresh task
                                                            // with the old stack cleared, so back cannot return
                                                            // to this form.
                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(i);
                                                            finish();
                                                        }
                                                    });
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }

                                // Left empty, so this handler stores nothing through a JSON
                                // success.
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                }
                            };

                            // One signing request per person, posted to the URL taken from the
                            // association reply.
                            apiClient.postForm(url, params, responseHandler);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    loader.setVisibility(View.GONE);
                    ToastHelper.show(AccountCertifyMWS.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Sends the JSON-typed failure down the same path as a string failure, with no
                // body.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            // A failed request ends the loader and is told, as refused codes are.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The parent handling runs first; then the loader is hidden and the same
                // invalid-codes toast is shown as for missing fields.
                super.onFailure(statusCode, headers, responseString, throwable);
                loader.setVisibility(View.GONE);
                ToastHelper.show(AccountCertifyMWS.this, R.string.check_params, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
            }
        };

        // The association endpoint sits under the client's base URL.
        final String url = apiClient.getBaseUrl() + "/public/mpm/v3/associate_pharmacy";
        // Shown before posting; the failure paths and the certificate callback hide it.
        this.loader.setVisibility(View.VISIBLE);
        apiClient.postForm(url, params, responseHandler);
    }
}
