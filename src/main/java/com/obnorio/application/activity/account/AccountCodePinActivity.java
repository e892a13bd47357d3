/*
 * Shows a four-digit pin screen for the account the application reports as last active, and checks
 * the entered pin before letting the user continue. initViews loads that account from the local
 * ActiveAndroid table, fills in the name, surname and picture, and wires listeners that move focus
 * between the digit fields. On validate, the pin is posted to the server when a network is
 * available; an accepted pin is saved on the account and the screen closes, sometimes after
 * building a back stack that ends at an invoice's details. With no network, or a failure status
 * outside 4xx, the entered pin is compared with the locally stored one.
 */
package com.obnorio.application.activity.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.invoice.InvoiceDetailsActivity;
import com.obnorio.application.activity.invoice.InvoicesActivity;
import com.obnorio.application.activity.treatment.TreatmentsActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.ui.ObnorioTextView;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the loaded account and the views found in initViews; onCreate must set the layout,
 * apiClient and activity before initViews runs, because the listeners use all three.
 */
public class AccountCodePinActivity extends AppCompatActivity {
    private static final String TAG = AccountCodePinActivity.class.getSimpleName();

    /**
     * Copy of account.codePin taken in initViews and used for the offline and fallback
     * comparisons.
     */
    private String storedPin;

    private Account account;
    private ObnorioTextView nameView;
    private ObnorioTextView surnameView;
    private ImageView imageView;
    private ProgressBar loader;

    private ApiClient apiClient;

    /**
     * Set to this in onCreate; the response handler uses it to reach the application object.
     */
    AppCompatActivity activity;

    /**
     * Set on the key-down of a delete in an empty field and cleared on the key-up, so each delete
     * press moves focus back at most once.
     */
    private boolean deleting = false;

    private void initViews() {
        LinearLayout content = findViewById(R.id.layout_user_code_pin);
        content.setBackgroundColor(Color.parseColor("#F9F9F9"));

        loader = findViewById(R.id.checking_pin_loader);

        // The returned value is used as the Account row id; the rest of initViews dereferences the
        // result, so a row with that id must exist.
        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();
        this.account = new Select()
                .from(Account.class)
                .where("id = ?", accountId)
                .executeSingle();
        storedPin = this.account.codePin;

        nameView = findViewById(R.id.mdp_account_name);
        surnameView = findViewById(R.id.mdp_account_surname);
        imageView = findViewById(R.id.mdp_account_image);

        nameView.setText(this.account.firstName);
        surnameView.setText(this.account.lastName);
        // picture holds a file path; a null or empty path falls back to the default avatar.
        if (this.account.picture != null && this.account.picture.length() > 0) {
            Drawable draw = Drawable.createFromPath(this.account.picture);
            imageView.setImageDrawable(draw);
        } else
            imageView.setImageResource(R.drawable.avatar_default);


        final EditText digit1 = findViewById(R.id.pincode_digit_1);
        final EditText digit2 = findViewById(R.id.pincode_digit_2);
        final EditText digit3 = findViewById(R.id.pincode_digit_3);
        final EditText digit4 = findViewById(R.id.pincode_digit_4);

        // Delete in an empty digit field moves back to the previous field and clears it
        View.OnKeyListener deleteListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // A delete is only flagged when the focused field is already empty; a delete that
                // erases a digit leaves focus where it is.
                if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_DOWN && v.hasFocus() && ((EditText) v).getText().toString().length() == 0) {
                    deleting = true;
                }

                // On key-up, focus moves one field to the left and that field is cleared; in
                // digit1 nothing moves. Example: "1" and "2" entered, focus in empty digit3,
                // delete pressed → focus goes to digit2, which is cleared, leaving only "1".
                if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_UP && deleting) {
                    if (digit2.hasFocus()) {
                        digit1.requestFocus();
                        digit1.setText("");
                    } else if (digit3.hasFocus()) {
                        digit2.requestFocus();
                        digit2.setText("");
                    } else if (digit4.hasFocus()) {
                        digit3.requestFocus();
                        digit3.setText("");
                    }
                    deleting = false;
                }

                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        };

        digit1.setOnKeyListener(deleteListener);
        digit2.setOnKeyListener(deleteListener);
        digit3.setOnKeyListener(deleteListener);
        digit4.setOnKeyListener(deleteListener);


        // Typing a digit moves focus to the next field; the last one hides the keyboard
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // One watcher serves all four fields, so it picks the next field by which one has
                // focus, not by which Editable changed. The length check of 1 means the
                // setText("") done on delete, which leaves length 0, never advances focus.
                if (s.length() == 1 && digit1.hasFocus()) {
                    digit2.requestFocus();
                } else if (s.length() == 1 && digit2.hasFocus()) {
                    digit3.requestFocus();
                } else if (s.length() == 1 && digit3.hasFocus()) {
                    digit4.requestFocus();
                } else if (s.length() == 1 && digit4.hasFocus()) {
                    // After the fourth digit the keyboard is hidden so the validate button is
                    // reachable.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(digit4.getWindowToken(), 0);
                }
            }
        };

        digit1.addTextChangedListener(textWatcher);
        digit2.addTextChangedListener(textWatcher);
        digit3.addTextChangedListener(textWatcher);
        digit4.addTextChangedListener(textWatcher);


        digit4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0) {
                    }
                }
                return false;
            }
        });

        LinearLayout validate_button = findViewById(R.id.pincode_validate);
        validate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Every field must hold at least one character; otherwise the click does nothing
                // and shows no message.
                if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    loader.setVisibility(View.VISIBLE);

                    // Fields are joined in order, e.g. 1, 2, 3, 4 gives "1234".
                    final String pin = "" + digit1.getText().toString() + digit2.getText().toString() + digit3.getText().toString() + digit4.getText().toString();

                    // The common request parameters come from AppUtils; only code_pin is added
                    // here.
                    RequestParams params = AppUtils.buildRequestParams(getApplicationContext());
                    params.put("code_pin", pin);

                    AsyncJsonResponseHandler checkPinResponseHandler = new AsyncJsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // A successful HTTP response that carries an "error" key is still
                            // treated as a wrong pin.
                            if (response.has("error")) {
                                ToastHelper.show(AccountCodePinActivity.this, R.string.invalid_pincode, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);

                                loader.setVisibility(View.INVISIBLE);
                            } else {
                                ((ObnorioApplication) activity.getApplication()).setSyncing(true);

                                // The server-accepted pin replaces the local copy, so later
                                // offline checks compare against it.
                                account.codePin = pin;
                                account.save();

                                loader.setVisibility(View.INVISIBLE);

                                // Extras mean the screen was opened for an invoice; invoice_id
                                // selects the local invoice and, through its pharmacy name and
                                // account, its association.
                                if (getIntent().getExtras() != null) {
                                    String invoiceId = getIntent().getExtras().getString("invoice_id");
                                    Invoice invoice = Invoice.findByInvoiceId(invoiceId);

                                    Association association = Association.findByPharmacyNameAndAccount(invoice.pharmacyName, invoice.account);

                                    // When the association ids match, startActivities opens Home,
                                    // Treatments, Invoices and InvoiceDetails as one stack, so
                                    // pressing back from the details walks through the other
                                    // three.
                                    if (account.associationId.equals(association.associationId)) {
                                        Log.e("same account", "");

                                        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
                                        Intent treatmentsIntent = new Intent(AccountCodePinActivity.this, TreatmentsActivity.class);
                                        Intent mesFactures = new Intent(AccountCodePinActivity.this, InvoicesActivity.class);
                                        mesFactures.putExtra("account_id", account.getId());
                                        Intent invoiceDetailTicket = new Intent(AccountCodePinActivity.this, InvoiceDetailsActivity.class);
                                        invoiceDetailTicket.putExtra("invoice_id", invoiceId);
                                        invoiceDetailTicket.putExtra("launch_via_notification", getIntent().getExtras().getBoolean("launch_via_notification"));

                                        Intent[] intents = {
                                                homeIntent,
                                                treatmentsIntent,
                                                mesFactures,
                                                invoiceDetailTicket
                                        };
                                        startActivities(intents);

                                        finish();
                                    }
                                }
                                finish();
                            }
                        }

                        // Falls back to the locally stored pin when the server check cannot be completed
                        private void checkPin() {
                            // The comparison is numeric, so leading zeros are ignored: stored
                            // "042" and entered "0042" both parse to 42 and match.
                            if (Long.parseLong(storedPin) == Long.parseLong(pin)) {
                                ((ObnorioApplication) activity.getApplication()).setSyncing(true);
                                finish();
                            } else {
                                ToastHelper.show(AccountCodePinActivity.this, R.string.invalid_pincode, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                            }

                            loader.setVisibility(View.INVISIBLE);
                        }

                        // A client error means the server answered and refused the pin
                        private void onCheckFailed(int statusCode) {
                            // A 4xx status means the server answered and rejected the pin; any
                            // other failure status, such as a 5xx, falls back to the local
                            // comparison in checkPin.
                            if (statusCode >= 400 && statusCode < 500) {
                                ToastHelper.show(AccountCodePinActivity.this, R.string.invalid_pincode, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                                loader.setVisibility(View.INVISIBLE);
                            } else {
                                checkPin();
                            }
                        }

                        // All three failure overloads route to onCheckFailed, whatever the shape
                        // of the error body.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onCheckFailed(statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            onCheckFailed(statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            onCheckFailed(statusCode);
                        }

                    };

                    // The network check picks the path: a server check when online, the stored-pin
                    // comparison when offline.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        try {
                            Log.e("public: ", account.publicKey);
                            // The socket factory is built from the account's public and private
                            // keys; if building it or posting throws, the exception is logged and
                            // no pin check runs.
                            apiClient.postWithFactory("mpm/v3/check_pin", params, checkPinResponseHandler, AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    } else {
                        // Same numeric comparison as checkPin, used when no network is available.
                        if (Long.parseLong(storedPin) == Long.parseLong(pin)) {
                            ((ObnorioApplication) activity.getApplication()).setSyncing(true);

                            finish();
                        } else {
                            ToastHelper.show(AccountCodePinActivity.this, R.string.invalid_pincode, R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });

        LinearLayout forgotten_button = findViewById(R.id.pincode_forgotten);
        forgotten_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgotten-pin screen and finishes this one, so returning does not land
                // back here.
                Intent intent = new Intent(AccountCodePinActivity.this, AccountForgotCodePinActivity.class);
                startActivity(intent);

                finish();
            }
        });

        ImageView mdp_close = findViewById(R.id.mdpClose);
        mdp_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), AccountSelectionMWS.class);
                // NEW_TASK with CLEAR_TASK clears the current task, leaving the account selection
                // screen as its only activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                finish();
            }
        });
    }

    /**
     * The empty body ignores the back key, so the pin screen cannot be dismissed that way.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The layout must be set before initViews calls findViewById, and apiClient and activity must
     * be assigned before any click can reach the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_account_code_pin);

        apiClient = ObnorioApplication.getInstance().getApiClient();

        activity = this;
        initViews();
    }

    /**
     * Stops the application's inactivity timer before the activity becomes visible.
     */
    @Override
    protected void onStart() {
        ((ObnorioApplication) getApplication()).stopInactivityTimer();
        super.onStart();
    }
}
