/*
 * Lets the user link a stored account to a pharmacy by typing a six-digit code into six
 * single-character fields. onCreate sets up the date formats, the API client and the progress bar,
 * then shows a warning until it has been acknowledged, loads the account named by the intent's
 * "id" extra, and wires the fields. Focus moves forward as each digit is typed and moves back when
 * backspace is pressed in an empty field. When all six fields are filled, associate posts the code
 * with the account's profile. The reply can store a favorite pharmacy, the association, moment
 * times and invoices, then alarms are turned on and the screen closes.
 */
package com.obnorio.application.activity.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Pharmacy;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.FcmToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAssociationActivity extends BaseActivity {

    private final static String TAG = AccountAssociationActivity.class.getSimpleName();

    private ApiClient apiClient;
    /**
     * Produces the "dob" request value from a date that birthDateFormat has parsed.
     */
    private SimpleDateFormat isoDateFormat;
    /**
     * Parses account.birthDate using the pattern from the date_formatter resource and the default
     * locale.
     */
    private SimpleDateFormat birthDateFormat;
    private ProgressBar progressBar;

    private Account account;
    /**
     * Carries state from a DEL key-down to the matching key-up, shared by all six fields. It is
     * set only when the focused field was already empty.
     */
    private boolean backspacePending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_association);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.association_title);
        }

        this.birthDateFormat = new SimpleDateFormat(getApplicationContext().getString(R.string.date_formatter), Locale.getDefault());
        this.isoDateFormat = new SimpleDateFormat(getApplicationContext().getString(R.string.iso_formatter));

        // Gets the instance of the apiClient
        apiClient = ObnorioApplication.getInstance().getApiClient();

        // Gets the progress bar
        progressBar = findViewById(R.id.association_loader);

        // finish() inside loadAccount does not stop onCreate, so the digit fields are still wired
        // when the "id" extra is missing.
        showWarningIfNeeded();
        loadAccount();
        setupDigitInputs();
    }

    /**
     * Looks the account up by its "Id" column. The default of 0 is never used because hasExtra is
     * checked first.
     */
    private void loadAccount() {
        if (getIntent().hasExtra("id"))
            account = new Select().from(Account.class).where("Id = ?", getIntent().getLongExtra("id", 0)).executeSingle();
        else finish();
    }

    /**
     * The "association_warning" flag stays false until OK is tapped, so the dialog reappears on
     * every visit until then.
     */
    private void showWarningIfNeeded() {
        final SharedPreferences prefs = getSharedPreferences("obnorio_prefs", MODE_PRIVATE);
        boolean warning = prefs.getBoolean("association_warning", false);

        if (!warning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AccountAssociationActivity.this);
            builder.setTitle(R.string.association_warning_title).setMessage(R.string.association_warning_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // commit writes the flag synchronously before the dialog closes.
                    prefs.edit().putBoolean("association_warning", true).commit();
                }
            });
            // A non-cancelable dialog cannot be dismissed with back or an outside tap, so OK is
            // the only way to close it and set the flag.
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void setupDigitInputs() {
        final EditText digit1 = findViewById(R.id.association_digit_1);
        final EditText digit2 = findViewById(R.id.association_digit_2);
        final EditText digit3 = findViewById(R.id.association_digit_3);
        final EditText digit4 = findViewById(R.id.association_digit_4);
        final EditText digit5 = findViewById(R.id.association_digit_5);
        final EditText digit6 = findViewById(R.id.association_digit_6);

        // Backspace works in two phases. Key-down in an empty field sets backspacePending, and
        // key-up then moves focus to the previous field and clears it. For example, with digit3
        // empty and focused, pressing DEL moves focus to digit2 and empties it. The listener
        // returns false, so a DEL in a non-empty field still deletes its character normally.
        final View.OnKeyListener deleteListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On détecte le début de l'appui sur la touche "Delete" si le champs actif est vide
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && v.hasFocus() && ((EditText)v).getText().toString().length() == 0)
                    backspacePending = true;

                // On détecte la fin de l'appui sur la touche "Delete" si le champs était vide
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && backspacePending) {
                    // On efface le champs précédent et on se positionne dessus
                    if (digit2.hasFocus()) {
                        digit1.requestFocus();
                        digit1.setText("");
                    }
                    else if (digit3.hasFocus()) {
                        digit2.requestFocus();
                        digit2.setText("");
                    }
                    else if (digit4.hasFocus()) {
                        digit3.requestFocus();
                        digit3.setText("");
                    }
                    else if (digit5.hasFocus()) {
                        digit4.requestFocus();
                        digit4.setText("");
                    }
                    else if (digit6.hasFocus()) {
                        digit5.requestFocus();
                        digit5.setText("");
                    }

                    // Reset even when digit1 has focus, since it has no previous field, so a later
                    // key-up in a non-empty field does not move focus.
                    backspacePending = false;
                }

                return false;
            }
        };
        digit1.setOnKeyListener(deleteListener);
        digit2.setOnKeyListener(deleteListener);
        digit3.setOnKeyListener(deleteListener);
        digit4.setOnKeyListener(deleteListener);
        digit5.setOnKeyListener(deleteListener);
        digit6.setOnKeyListener(deleteListener);

        // One watcher serves all six fields, and the Editable does not say which field changed, so
        // the focused field is used to decide where to go next. Clearing a field gives length 0
        // and moves nothing, and digit6 has no next field.
        final TextWatcher valueListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "4" into focused digit2 makes its length 1, so focus moves
                // to digit3.
                if (s.length() == 1 && digit1.hasFocus()) {
                    digit2.requestFocus();
                }
                else if (s.length() == 1 && digit2.hasFocus()) {
                    digit3.requestFocus();
                }
                else if (s.length() == 1 && digit3.hasFocus()) {
                    digit4.requestFocus();
                }
                else if (s.length() == 1 && digit4.hasFocus()) {
                    digit5.requestFocus();
                }
                else if (s.length() == 1 && digit5.hasFocus()) {
                    digit6.requestFocus();
                }
            }
        };
        digit1.addTextChangedListener(valueListener);
        digit2.addTextChangedListener(valueListener);
        digit3.addTextChangedListener(valueListener);
        digit4.addTextChangedListener(valueListener);
        digit5.addTextChangedListener(valueListener);
        digit6.addTextChangedListener(valueListener);

        // The keyboard's Done action on the last field submits only when every field holds at
        // least one character. Returning false leaves the action to the default handling as well.
        digit6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0 && digit5.length() > 0 && digit6.length() > 0) {
                    // The fields are joined in order, so 1, 2, 3, 4, 5, 6 gives "123456".
                    associate(digit1.getText().toString() + digit2.getText().toString() + digit3.getText().toString() + digit4.getText().toString() + digit5.getText().toString() + digit6.getText().toString());
                }

                return false;
            }
        });

        LinearLayout associate = findViewById(R.id.association_associate);
        associate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any field is empty the tap does nothing and shows no message.
                if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0 && digit5.length() > 0 && digit6.length() > 0) {
                    // Shown before the request and hidden in the response handler's finally block.
                    progressBar.setVisibility(View.VISIBLE);
                    associate(digit1.getText().toString() + digit2.getText().toString() + digit3.getText().toString() + digit4.getText().toString() + digit5.getText().toString() + digit6.getText().toString());
                }
            }
        });
    }

    /**
     * Starts from the common parameters built by AppUtils, then adds the code and the account's
     * profile fields.
     */
    private void associate(String code) {
        // Création des paramètres
        final SharedPreferences prefs = getSharedPreferences("obnorio_prefs", MODE_PRIVATE);
        final RequestParams params = AppUtils.buildRequestParams(AccountAssociationActivity.this);
        params.put("code", code);
        params.put("age", String.valueOf(account.getAge(AccountAssociationActivity.this)));
        params.put("gender", account.gender);
        params.put("token", FcmToken.getToken());
        // Sends "0" until a first association succeeds, after which it holds the epoch seconds
        // written on success.
        params.put("lastupdate", prefs.getString("last_update", "0"));
        params.put("code_pin", account.codePin);

        // Transforme la date en date ISO
        try {
            // If the stored birth date does not match birthDateFormat, "dob" is left out and the
            // request is still sent.
            Date date = birthDateFormat.parse(account.birthDate);
            params.put("dob", isoDateFormat.format(date));
        }
        catch (ParseException e) {
            Log.e(TAG, "Error when parsing birth date", e);
        }

        params.put("device_model", AppUtils.getDeviceName());

        // Récupère la liste des id des pharmacies associées
        String ids = account.getAssociationIds();
        // The "associations" parameter is omitted entirely when the account has no association
        // ids.
        if (ids.length() > 0)
            params.put("associations", ids);

        // Envoi de la requête
        final AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The return inside try still runs the finally block, so the progress bar is
                    // hidden, but the success toast and finish() are skipped and the user can
                    // retry.
                    if (response.has("error")) {
                        // Erreur renvoyée par le serveur
                        ToastHelper.showToast(AccountAssociationActivity.this, response.getJSONObject("error").getString("label"), getLayoutInflater(), false, Toast.LENGTH_LONG);
                        return;
                    }

                    // Sauvegarde les nouvelles données
                    if (response.has("pharmacy")) {
                        // When fromJson returns null, no favorite and no association are stored,
                        // and the rest of the reply is still processed.
                        Pharmacy pharmacy = Pharmacy.fromJson(response.getJSONObject("pharmacy"));
                        if (pharmacy != null) {
                            // On met en favoris la pharmacie associée au compte
                            pharmacy.favorite = true;
                            pharmacy.save();

                            // getString throws when "association_id" is absent; the exception is
                            // caught below, no association is saved and the failure is shown.
                            String associationId = response.getString("association_id");
                            Association.saveAssociation(associationId, account, pharmacy);
                        }
                    }

                    // Moment times and invoices are each optional in the reply and are applied
                    // only when their key is present.
                    if (response.has("moments"))
                        account.updateMomentTimes(response.getJSONArray("moments"));

                    if (response.has("invoices")) {
                        JSONArray invoices = response.getJSONArray("invoices");
                        Invoice.saveAllFromJson(AccountAssociationActivity.this, account, invoices);
                    }

                    // Sauvegarde la nouvelle dernière mise à jour
                    prefs.edit().putString("last_update", String.valueOf(System.currentTimeMillis() / 1000)).commit();

                    // Active les alarmes
                    account.alarmIsActivated = true;
                    // Runs only after the pharmacy, moments, invoices and "last_update"
                    // (milliseconds divided by 1000, e.g. 12345678 ms gives "12345") have been
                    // stored, so alarms are scheduled on the updated account.
                    account.save();
                    AlarmScheduler.scheduleAlarms(AccountAssociationActivity.this, account);
                }
                catch (Exception e) {
                    // Any failure in the block shows a generic error and keeps the screen open.
                    // Nothing saved earlier in the block is undone here.
                    Log.e(TAG, e.getMessage(), e);
                    ToastHelper.showToast(AccountAssociationActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_LONG);
                    return;
                }
                finally {
                    // Posted to the UI thread so the bar is hidden on the success, server-error
                    // and exception paths alike.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                // Message de réussite
                ToastHelper.showToast(AccountAssociationActivity.this, R.string.association_ok, getLayoutInflater(), true, Toast.LENGTH_SHORT);

                // Reached only when every step above succeeded.
                finish();
            }
        };

        // The request runs asynchronously, and all results come back through the handler above.
        apiClient.postOffimobile("public/mpm/v3/associate_pharmacy", params, handler);
    }
}
