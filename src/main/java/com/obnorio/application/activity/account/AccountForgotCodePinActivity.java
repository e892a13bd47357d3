/*
 * Lets the user ask the server to recover the PIN of the account the application last opened, by
 * confirming its email and picking a birth date. onCreate loads that account from the local
 * database. initViews then wires the date picker, which fills both the visible field and the
 * dateOfBirth value, and the validate button, which checks both inputs and posts them through a
 * socket factory made from the account's key pair. A successful reply without an "error" key
 * clears the task and opens AccountSelectionMWS, and any other outcome shows an invalid-data
 * toast. onPause resets the application's shared last-activity state.
 */
package com.obnorio.application.activity.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountForgotCodePinActivity extends BaseActivity {

    private static final String TAG = AccountForgotCodePinActivity.class
            .getSimpleName();
    /**
     * Set in loadAccount and read again by onPause, so loadAccount must run before the screen can
     * pause; onCreate calls it first.
     */
    Activity activity;
    private ApiClient client;

    private DatePickerDialog datePicker;

    private EditText dobField;
    /**
     * Stays null until a date is picked, which keeps the validate button from sending; it holds
     * the yyyy-MM-dd form sent as "dob".
     */
    private String dateOfBirth;

    private Account account;

    private ProgressBar loader;

    private void loadAccount() {

        activity = this;

        // The application's last-activity value serves as the database id of the account whose PIN
        // is recovered; executeSingle yields the first matching row.
        Long activeAccountId = ((ObnorioApplication) activity.getApplication()).getLastActivity();

        account = new Account();
        account = new Select().from(Account.class).where("id = ?", activeAccountId).executeSingle();
    }

    private void initViews() {

        loader = findViewById(R.id.forgot_pin_loader);

        dobField = findViewById(R.id.associate_dob);

        // The picker opens on today's date, read once when the views are built.
        final Calendar calendar = Calendar.getInstance();
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker months and GregorianCalendar months both count from zero, so the
                // values pass through unchanged: picking 5 March 1990 gives month 2, shown as
                // "05/03/1990" and stored as "1990-03-05".
                Calendar birthDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                SimpleDateFormat displayDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
                dobField.setText(displayDateFormatter.format(birthDate.getTime()));

                SimpleDateFormat requestDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                dateOfBirth = requestDateFormatter.format(birthDate.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });

        ImageView closeButton = findViewById(R.id.mdpClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText emailField = findViewById(R.id.email_entered);
        // The field starts with the stored account email but can be edited, and the edited text is
        // what gets checked and sent.
        emailField.setText(account.email);

        LinearLayout validerButton = findViewById(R.id.validate_id);
        validerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions must hold: the text must fully match Android's email pattern and
                // a date must have been picked. Otherwise only the short toast in the else branch
                // is shown.
                if (isValidEmail(emailField.getText().toString()) && dateOfBirth != null) {

                    loader.setVisibility(View.VISIBLE);

                    // Build request params
                    RequestParams params = AppUtils.buildRequestParams(
                            getApplicationContext());
                    params.put("unique_id", emailField.getText().toString());
                    params.put("dob", dateOfBirth);

                    AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            // A reply carrying an "error" key counts as a rejection even though
                            // the HTTP call itself succeeded.
                            if (response.has("error")) {
                                ToastHelper.showToast(AccountForgotCodePinActivity.this, R.string.id_not_valid,
                                        R.string.toast_invalid_data, getLayoutInflater(), false, Toast.LENGTH_SHORT);

                            } else {
                                // The message quotes the email stored on the account, not the text
                                // typed in the field.
                                String msgBody = getResources().getString(R.string.id_valid) +
                                        " \"" + account.email + "\"";

                                String msgTitle = getResources().getString(R.string.toast_valid_data);

                                ToastHelper.showToast(AccountForgotCodePinActivity.this, msgBody,
                                        msgTitle, getLayoutInflater(), true, Toast.LENGTH_SHORT);

                                Intent selectionMWSIntent = new Intent(
                                        AccountForgotCodePinActivity.this,
                                        AccountSelectionMWS.class);
                                // The two flags clear the current task, so this screen and those
                                // under it are removed and AccountSelectionMWS becomes the only
                                // screen in the task.
                                selectionMWSIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(selectionMWSIntent);
                                finish();
                            }

                            // Runs after both branches, including after finish on success.
                            loader.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

                            // Covers transport failures and the exceptions passed in by the catch
                            // below, which arrive with status 0 and null headers.
                            loader.setVisibility(View.INVISIBLE);

                            ToastHelper.showToast(AccountForgotCodePinActivity.this, R.string.id_not_valid,
                                    R.string.toast_invalid_data, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                        }
                    };

                    try {
                        // The request uses a socket factory built from the account's key pair. If
                        // building it or posting throws, the exception is logged and handled as a
                        // failed request.
                        client.postWithFactory("public/mpm/v3/retrieve_pin", params, handler,
                                AppUtils.createSslSocketFactory(account.publicKey,
                                        account.privateKey));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        handler.onFailure(0, null, e.getMessage(), e);
                    }
                } else {
                    ToastHelper.showToast(AccountForgotCodePinActivity.this, R.string.id_not_valid, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    public boolean isValidEmail(String target) {
        // A null target is rejected before the matcher; matches() needs the whole string to fit
        // the pattern, so an empty string or one with trailing spaces fails.
        if (target == null)
            return false;
        else
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.hide();
        setContentView(R.layout.activity_account_codepin_oublie);

        // The shared API client is fetched before initViews so that the validate listener can use
        // it.
        client = ObnorioApplication.getInstance().getApiClient();

        // Must run before initViews, which reads account.email to fill the email field.
        loadAccount();
        initViews();
    }

    /**
     * Leaving this screen resets the application's last-activity id to -2 and clears its syncing
     * flag before the superclass pauses. A rotation keeps them: the screen made again reads the
     * same account.
     */
    @Override
    protected void onPause() {

        if (!isChangingConfigurations()) {
            ((ObnorioApplication) activity.getApplication()).setLastActivity(-2L);
            ((ObnorioApplication) activity.getApplication()).setSyncing(false);
        }
        super.onPause();
    }
}
