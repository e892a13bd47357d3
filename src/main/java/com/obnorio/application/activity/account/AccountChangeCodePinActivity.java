/*
 * Screen that lets the user change the account's PIN. Three rows of four one-character fields take
 * the current PIN, the new PIN and its confirmation. In each row, key listeners and a text watcher
 * move focus between the fields, and one deletion flag per row is shared by that row's four key
 * listeners. Tapping the validation view concatenates all three rows. It sends the current and new
 * PIN to the server only when the new PIN equals the confirmation. After a successful reply, the
 * new PIN is written to the locally stored account and the screen closes.
 */
package com.obnorio.application.activity.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Expects the application to expose the last account id and an API client. onCreate must run
 * loadAccount before setupPinFields so the click handler finds account and apiClient set.
 */
public class AccountChangeCodePinActivity extends BaseActivity {

    /**
     * Log tag, used only when building or posting the change request throws.
     */
    private static final String TAG = AccountChangeCodePinActivity.class.getSimpleName();

    /**
     * Locally stored account whose key pair secures the request and whose codePin is overwritten
     * once the server accepts the change.
     */
    private Account account;
    private ProgressBar loader;
    private ApiClient apiClient;

    /**
     * Four-character strings built from each row; the click handler rebuilds all three, so values
     * set by the Done actions are replaced at validation time.
     */
    private String codePin;
    private String newPin;
    private String confirmPin;
    /**
     * One flag per row, raised by a DEL key press in an empty field and consumed by the matching
     * key release, so backspace jumps back only when there is nothing left to delete in place.
     */
    private boolean codePinDeleting = false;
    private boolean newPinDeleting = false;
    private boolean confirmPinDeleting = false;

    /**
     * Looks up the account row whose id the application returns from getLastActivity.
     */
    private void loadAccount() {
        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();
        account = new Account();
        // The query result replaces the freshly constructed Account on the line above, so only
        // this assignment decides what account holds.
        account = new Select().from(Account.class).where("id = ?", accountId).executeSingle();
    }

    /**
     * Wires the same behaviour into each row: auto-advance on typing, backspace-to-previous on an
     * empty field, and capture of the row on the keyboard's Done action. It then attaches the
     * validation click that sends the request.
     */
    private void setupPinFields() {

        // Progress indicator shown while the change request is in flight and hidden on every
        // outcome of the click handler's matched-PIN path.
        loader = findViewById(R.id.changing_pin_loader);

        // Code PIN actuel
        final EditText codePin1 = findViewById(R.id.actual_pincode_1);
        final EditText codePin2 = findViewById(R.id.actual_pincode_2);
        final EditText codePin3 = findViewById(R.id.actual_pincode_3);
        final EditText codePin4 = findViewById(R.id.actual_pincode_4);
        // The four listeners of a row share one body, and the branch chain picks the target from
        // whichever field currently has focus, not from the field the listener is attached to.
        codePin1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Phase one, on key down: only a focused, already empty field raises the flag.
                // Deleting an existing character is left to the EditText's normal handling, so the
                // first backspace in "7" just clears that field.
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    codePinDeleting = true;
                }
                // Phase two, on key up. Example: the row holds "1","2","","" with focus in the
                // empty third field. Down raises the flag, and up moves focus to the second field
                // and clears it, leaving "1". With focus in the first field, no branch matches and
                // the flag is only reset.
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && codePinDeleting) {
                    if (codePin2.hasFocus()) {
                        codePin1.requestFocus();
                        codePin1.setText("");
                    }
                    else if (codePin3.hasFocus()) {
                        codePin2.requestFocus();
                        codePin2.setText("");
                    }
                    else if (codePin4.hasFocus()) {
                        codePin3.requestFocus();
                        codePin3.setText("");
                    }
                    codePinDeleting = false;
                }
                // Returning false lets the key event continue to the EditText's default handling.
                return false;
            }
        });

        // Same two-phase backspace handling, sharing codePinDeleting with the other fields of this
        // row.
        codePin2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    codePinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && codePinDeleting) {
                    if (codePin2.hasFocus()) {
                        codePin1.requestFocus();
                        codePin1.setText("");
                    }
                    else if (codePin3.hasFocus()) {
                        codePin2.requestFocus();
                        codePin2.setText("");
                    }
                    else if (codePin4.hasFocus()) {
                        codePin3.requestFocus();
                        codePin3.setText("");
                    }
                    codePinDeleting = false;
                }
                return false;
            }
        });

        codePin3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    codePinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && codePinDeleting) {
                    if (codePin2.hasFocus()) {
                        codePin1.requestFocus();
                        codePin1.setText("");
                    }
                    else if (codePin3.hasFocus()) {
                        codePin2.requestFocus();
                        codePin2.setText("");
                    }
                    else if (codePin4.hasFocus()) {
                        codePin3.requestFocus();
                        codePin3.setText("");
                    }
                    codePinDeleting = false;
                }
                return false;
            }
        });

        codePin4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    codePinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && codePinDeleting) {
                    if (codePin2.hasFocus()) {
                        codePin1.requestFocus();
                        codePin1.setText("");
                    }
                    else if (codePin3.hasFocus()) {
                        codePin2.requestFocus();
                        codePin2.setText("");
                    }
                    else if (codePin4.hasFocus()) {
                        codePin3.requestFocus();
                        codePin3.setText("");
                    }
                    codePinDeleting = false;
                }
                return false;
            }
        });

        // One watcher serves all four current-PIN fields and decides where to go from which field
        // has focus.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Advances only when the edited field holds exactly one character. Clearing a
                // field, including the setText("") done by the key listeners, leaves length 0 and
                // does not move focus.
                if (editable.length() == 1 && codePin1.hasFocus()) {
                    codePin2.requestFocus();
                }
                else if (editable.length() == 1 && codePin2.hasFocus()) {
                    codePin3.requestFocus();
                }
                else if (editable.length() == 1 && codePin3.hasFocus()) {
                    codePin4.requestFocus();
                }
                else if (editable.length() == 1 && codePin4.hasFocus()) {
                    // A character in the last field ends the row, so the soft keyboard is hidden
                    // instead of moving to another field.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(codePin4.getWindowToken(), 0);
                }
            }
        };

        // Registering the same watcher on all four fields is what lets the focus-based branches
        // cover every position.
        codePin1.addTextChangedListener(textWatcher);
        codePin2.addTextChangedListener(textWatcher);
        codePin3.addTextChangedListener(textWatcher);
        codePin4.addTextChangedListener(textWatcher);

        // On the keyboard's Done action in the last field, the row is joined into codePin only
        // when all four fields are non-empty, e.g. "1","2","3","4" gives "1234".
        codePin4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (codePin1.length() > 0 && codePin2.length() > 0 && codePin3.length() > 0 && codePin4.length() > 0) {
                        codePin = codePin1.getText().toString() + codePin2.getText().toString() + codePin3.getText().toString() + codePin4.getText().toString();
                    }
                }
                // Returning false leaves the Done action to its default handling as well.
                return false;
            }
        });

        // Nouveau Code PIN
        final EditText newPin1 = findViewById(R.id.new_pincode_1);
        final EditText newPin2 = findViewById(R.id.new_pincode_2);
        final EditText newPin3 = findViewById(R.id.new_pincode_3);
        final EditText newPin4 = findViewById(R.id.new_pincode_4);
        // The new-PIN row repeats the current-PIN logic with its own fields and its own
        // newPinDeleting flag.
        newPin1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    newPinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && newPinDeleting) {
                    if (newPin2.hasFocus()) {
                        newPin1.requestFocus();
                        newPin1.setText("");
                    }
                    else if (newPin3.hasFocus()) {
                        newPin2.requestFocus();
                        newPin2.setText("");
                    }
                    else if (newPin4.hasFocus()) {
                        newPin3.requestFocus();
                        newPin3.setText("");
                    }
                    newPinDeleting = false;
                }
                return false;
            }
        });

        newPin2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    newPinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && newPinDeleting) {
                    if (newPin2.hasFocus()) {
                        newPin1.requestFocus();
                        newPin1.setText("");
                    }
                    else if (newPin3.hasFocus()) {
                        newPin2.requestFocus();
                        newPin2.setText("");
                    }
                    else if (newPin4.hasFocus()) {
                        newPin3.requestFocus();
                        newPin3.setText("");
                    }
                    newPinDeleting = false;
                }
                return false;
            }
        });

        newPin3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    newPinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && newPinDeleting) {
                    if (newPin2.hasFocus()) {
                        newPin1.requestFocus();
                        newPin1.setText("");
                    }
                    else if (newPin3.hasFocus()) {
                        newPin2.requestFocus();
                        newPin2.setText("");
                    }
                    else if (newPin4.hasFocus()) {
                        newPin3.requestFocus();
                        newPin3.setText("");
                    }
                    newPinDeleting = false;
                }
                return false;
            }
        });

        newPin4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    newPinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && newPinDeleting) {
                    if (newPin2.hasFocus()) {
                        newPin1.requestFocus();
                        newPin1.setText("");
                    }
                    else if (newPin3.hasFocus()) {
                        newPin2.requestFocus();
                        newPin2.setText("");
                    }
                    else if (newPin4.hasFocus()) {
                        newPin3.requestFocus();
                        newPin3.setText("");
                    }
                    newPinDeleting = false;
                }
                return false;
            }
        });

        // Auto-advance for the new-PIN row; the last field hides the keyboard.
        TextWatcher newPinWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1 && newPin1.hasFocus()) {
                    newPin2.requestFocus();
                }
                else if (editable.length() == 1 && newPin2.hasFocus()) {
                    newPin3.requestFocus();
                }
                else if (editable.length() == 1 && newPin3.hasFocus()) {
                    newPin4.requestFocus();
                }
                else if (editable.length() == 1 && newPin4.hasFocus()) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(newPin4.getWindowToken(), 0);
                }
            }
        };

        newPin1.addTextChangedListener(newPinWatcher);
        newPin2.addTextChangedListener(newPinWatcher);
        newPin3.addTextChangedListener(newPinWatcher);
        newPin4.addTextChangedListener(newPinWatcher);

        // Captures the new PIN on Done, with the same all-four-filled condition.
        newPin4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (newPin1.length() > 0 && newPin2.length() > 0 && newPin3.length() > 0 && newPin4.length() > 0) {
                        newPin = newPin1.getText().toString() + newPin2.getText().toString() + newPin3.getText().toString() + newPin4.getText().toString();
                    }
                }
                return false;
            }
        });

        // Confirmation du Code PIN
        final EditText confirmPin1 = findViewById(R.id.confirm_pincode_1);
        final EditText confirmPin2 = findViewById(R.id.confirm_pincode_2);
        final EditText confirmPin3 = findViewById(R.id.confirm_pincode_3);
        final EditText confirmPin4 = findViewById(R.id.confirm_pincode_4);
        // The confirmation row builds its key listener once and attaches it to all four fields,
        // with the same two-phase backspace behaviour keyed on confirmPinDeleting.
        View.OnKeyListener confirmPinListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (v.hasFocus()) && (((EditText)v).getText().toString().length() == 0)) {
                    confirmPinDeleting = true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP) && confirmPinDeleting) {
                    if (confirmPin2.hasFocus()) {
                        confirmPin1.requestFocus();
                        confirmPin1.setText("");
                    }
                    else if (confirmPin3.hasFocus()) {
                        confirmPin2.requestFocus();
                        confirmPin2.setText("");
                    }
                    else if (confirmPin4.hasFocus()) {
                        confirmPin3.requestFocus();
                        confirmPin3.setText("");
                    }
                    confirmPinDeleting = false;
                }
                return false;
            }
        };
        confirmPin1.setOnKeyListener(confirmPinListener);
        confirmPin2.setOnKeyListener(confirmPinListener);
        confirmPin3.setOnKeyListener(confirmPinListener);
        confirmPin4.setOnKeyListener(confirmPinListener);


        // Auto-advance for the confirmation row, mirroring the other two watchers.
        TextWatcher confirmPinWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1 && confirmPin1.hasFocus()) {
                    confirmPin2.requestFocus();
                }
                else if (editable.length() == 1 && confirmPin2.hasFocus()) {
                    confirmPin3.requestFocus();
                }
                else if (editable.length() == 1 && confirmPin3.hasFocus()) {
                    confirmPin4.requestFocus();
                }
                else if (editable.length() == 1 && confirmPin4.hasFocus()) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(confirmPin4.getWindowToken(), 0);
                }
            }
        };

        confirmPin1.addTextChangedListener(confirmPinWatcher);
        confirmPin2.addTextChangedListener(confirmPinWatcher);
        confirmPin3.addTextChangedListener(confirmPinWatcher);
        confirmPin4.addTextChangedListener(confirmPinWatcher);

        // Captures the confirmation PIN on Done when all four confirmation fields are filled.
        confirmPin4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (confirmPin1.length() > 0 && confirmPin2.length() > 0 && confirmPin3.length() > 0 && confirmPin4.length() > 0) {
                        confirmPin = confirmPin1.getText().toString() + confirmPin2.getText().toString() + confirmPin3.getText().toString() + confirmPin4.getText().toString();
                    }
                }
                return false;
            }
        });

        // Validation des Codes PIN
        LinearLayout validation = findViewById(R.id.validate_new_pin);
        // Validation tap: the only path that contacts the server and changes the stored PIN.
        validation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All twelve fields must hold text. If any is empty, the tap does nothing at all:
                // no loader and no message.
                if (codePin1.length() > 0 && codePin2.length() > 0 && codePin3.length() > 0 && codePin4.length() > 0
                        && newPin1.length() > 0 && newPin2.length() > 0 && newPin3.length() > 0 && newPin4.length() > 0
                        && confirmPin1.length() > 0 && confirmPin2.length() > 0 && confirmPin3.length() > 0 && confirmPin4.length() > 0) {

                    // Afficher les Loader
                    loader.setVisibility(View.VISIBLE);
                    // Rebuilds all three PINs from the fields here, so the result does not depend
                    // on whether the user pressed Done in each row.
                    codePin = codePin1.getText().toString() + codePin2.getText().toString() + codePin3.getText().toString() + codePin4.getText().toString();
                    newPin = newPin1.getText().toString() + newPin2.getText().toString() + newPin3.getText().toString() + newPin4.getText().toString();
                    confirmPin = confirmPin1.getText().toString() + confirmPin2.getText().toString() + confirmPin3.getText().toString() + confirmPin4.getText().toString();
                    // Compares new and confirmation PINs as numbers parsed from the four-character
                    // strings. For example, "0420" and "0420" both parse to 420 and match, while
                    // "0420" and "0421" do not.
                    if (Long.parseLong(newPin) == Long.parseLong(confirmPin)) {
                        // Changement du Code Pin
                        RequestParams requestParams = AppUtils.buildRequestParams(getApplicationContext());
                        // The request carries the common parameters from AppUtils plus the current
                        // PIN as typed and the new PIN. Whether the current PIN is right is left
                        // to the server.
                        requestParams.put("code_pin", codePin);
                        requestParams.put("new_pin", newPin);
                        AsyncJsonResponseHandler asyncJsonResponseHandler = new AsyncJsonResponseHandler() {

                            // Network or HTTP failure: reports that the PIN was not changed and
                            // hides the loader. The account is left untouched.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                ToastHelper.show(AccountChangeCodePinActivity.this, R.string.pin_not_changed, R.string.pin_not_changed_title, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                                loader.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // A successful HTTP reply can still carry an "error" key in its
                                // JSON. That case is treated exactly like a failure, and only a
                                // reply without it counts as accepted.
                                if (response.has("error")) { // Gestion d'erreur du serveur
                                    ToastHelper.show(AccountChangeCodePinActivity.this, R.string.pin_not_changed, R.string.pin_not_changed_title, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                                    loader.setVisibility(View.INVISIBLE);
                                } else {
                                    // Arêter de Afficher les Loader
                                    loader.setVisibility(View.INVISIBLE);
                                    // The success message is shown before finish() so it appears
                                    // as the screen closes.
                                    ToastHelper.show(AccountChangeCodePinActivity.this, R.string.pin_changed, R.string.pin_changed_title, getLayoutInflater(), true, Toast.LENGTH_SHORT);
                                    // Changer le code Pin dans l'objet account
                                    account.codePin = newPin;
                                    // Saves the new PIN into the local account row before closing,
                                    // so the stored PIN matches what the server accepted.
                                    account.save();
                                    // Retour à Son compte
                                    finish();
                                }
                            }
                        };
                        try {
                            // The request uses a socket factory built from the account's own key
                            // pair, so the account must be loaded before this click can work; a
                            // failure to build it or to post ends as a failed request.
                            apiClient.postWithFactory("mpm/v3/change_pin", requestParams, asyncJsonResponseHandler, AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
                        } catch (Exception e) {
                            // Status 0 and null headers mark a locally raised error. The onFailure
                            // body ignores these arguments and just shows the not-changed message
                            // and hides the loader.
                            Log.e(TAG, e.getMessage(), e);
                            asyncJsonResponseHandler.onFailure(0, null, e.getMessage(), e);
                        }
                    }
                    else {
                        // Arêter les Loader
                        loader.setVisibility(View.INVISIBLE);
                        // New PIN and confirmation differ: the loader shown just before is hidden
                        // again and the not-valid message is shown. No request is sent.
                        ToastHelper.show(AccountChangeCodePinActivity.this, R.string.pin_not_valid, R.string.pin_not_changed_title, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

    }

    /**
     * Sets up the action bar, inflates the layout and then prepares state in the order the click
     * handler relies on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.change_pincode);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The layout must be set before setupPinFields, which looks up every field by id.
        setContentView(R.layout.activity_account_change_codepin);
        // The API client is fetched from the application singleton once and reused for the change
        // request.
        apiClient = ObnorioApplication.getInstance().getApiClient();
        // Loading the account here ensures the click handler can read its keys and update its PIN.
        loadAccount();
        setupPinFields();
    }

    /**
     * Handles the action bar's up arrow enabled in onCreate. Other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow just closes this screen without changing anything.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
