/*
 * Collects a four-digit PIN, an identifier and a birth date and sends them to the server's
 * send_token endpoint. The four digit fields share one key listener and one text watcher. Typing a
 * character moves focus to the next field and hides the keyboard after the last one, while
 * pressing delete in an already empty field moves back and clears the previous digit. The validate
 * button calls sendToken only once every field has text and a date has been picked. sendToken
 * shows the loader, posts the form and closes the screen when the reply holds no "error" key.
 */
package com.obnorio.application.activity.account;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.ui.ObnorioEditText;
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

public class AccountNewDeviceActivity extends AppCompatActivity {

    private EditText dobField;
    private String dateOfBirth;

    private DatePickerDialog datePicker;

    private ProgressBar loader;

    private ApiClient client;

    AppCompatActivity activity;

    /**
     * Shared across all four fields by the single key listener: it is set on a delete key press in
     * an empty field and cleared when that key is released.
     */
    private boolean backspacePending = false;

    private void initViews() {
        loader = findViewById(R.id.newDevice_mws_loader);

        dobField = findViewById(R.id.associate_dob);

        final Calendar calendar = Calendar.getInstance();
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Calendar birthDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                SimpleDateFormat displayDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
                dobField.setText(displayDateFormatter.format(birthDate.getTime()));

                SimpleDateFormat requestDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                // Picking 5 March 1990 shows "05/03/1990" and stores "1990-03-05"; months count
                // from zero in both the picker and GregorianCalendar, so no adjustment is needed.
                dateOfBirth = requestDateFormatter.format(birthDate.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });

        final EditText digit1 = findViewById(R.id.newDevice_digit_1);
        final EditText digit2 = findViewById(R.id.newDevice_digit_2);
        final EditText digit3 = findViewById(R.id.newDevice_digit_3);
        final EditText digit4 = findViewById(R.id.newDevice_digit_4);

        View.OnKeyListener pinKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // A key listener runs before the field handles the key itself, so on the down
                // press a field that still holds a digit is not empty yet. Deleting that digit
                // removes it normally, and only a second delete on the now empty field sets the
                // flag.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && v.hasFocus()
                        && ((EditText) v).getText().
                        toString().length() == 0) {
                    backspacePending = true;
                }

                // On release the flag decides the jump. With digits "1" and "2" entered and focus
                // in an empty digit3, the press sets the flag and the release moves focus to
                // digit2 and clears its "2". In digit1 no branch applies and the flag is simply
                // reset.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && backspacePending) {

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

                    backspacePending = false;
                }
                // Returning false leaves the key to the field's own handling as well.
                return false;
            }
        };
        digit1.setOnKeyListener(pinKeyListener);
        digit2.setOnKeyListener(pinKeyListener);
        digit3.setOnKeyListener(pinKeyListener);
        digit4.setOnKeyListener(pinKeyListener);

        // One watcher serves all four fields and decides by which field has focus rather than
        // which one changed, since typing goes to the focused field.
        TextWatcher focusWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of exactly one moves focus forward, so clearing a field to empty,
                // as the backspace logic does, leaves focus where it is.
                if (s.length() == 1 && digit1.hasFocus()) {
                    digit2.requestFocus();
                } else if (s.length() == 1 && digit2.hasFocus()) {
                    digit3.requestFocus();
                } else if (s.length() == 1 && digit3.hasFocus()) {
                    digit4.requestFocus();
                } else if (s.length() == 1 && digit4.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.
                            INPUT_METHOD_SERVICE);
                    // After the fourth digit the keyboard is dismissed instead of moving focus.
                    imm.hideSoftInputFromWindow(digit4.getWindowToken(), 0);
                }
            }
        };
        digit1.addTextChangedListener(focusWatcher);
        digit2.addTextChangedListener(focusWatcher);
        digit3.addTextChangedListener(focusWatcher);
        digit4.addTextChangedListener(focusWatcher);

        digit4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {


                    if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0 && digit4.length() > 0) {
                    }
                }
                // handled stays false, so the DONE action always falls through to the system's
                // default handling.
                return handled;
            }
        });

        final ObnorioEditText uniqueId = findViewById(R.id.newDevice_uniqueId);

        LinearLayout validateButton = findViewById(R.id.valider_new_device);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // uniqueId and each digit must hold at least one character and a date must have
                // been picked; any missing piece shows the invalid-data toast instead.
                if (digit1.length() > 0 && digit2.length() > 0 && digit3.length() > 0
                        && digit4.length() > 0 && uniqueId.length() > 0 && dateOfBirth != null) {
                    // Digits are joined in field order, so "1","2","3","4" becomes the PIN "1234".
                    String codePin = digit1.getText().toString() + digit2.getText().toString() +
                            digit3.getText().toString() + digit4.getText().toString();

                    sendToken(codePin, uniqueId.getText().toString());

                } else {
                    ToastHelper.showToast(AccountNewDeviceActivity.this, R.string.invalid_data,
                            R.string.toast_invalid_data, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }
            }
        });

        ImageView closeButton = findViewById(R.id.newDeviceClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void sendToken(String codePin, String uniqueId) {

        // Build request params
        RequestParams params = AppUtils.buildRequestParams(
                AccountNewDeviceActivity.this);

        params.put("code_pin", codePin);
        params.put("unique_id", uniqueId);
        // dateOfBirth is the yyyy-MM-dd value set by the picker, and it is non-null here because
        // the validate button checks it.
        params.put("dob", dateOfBirth);

        AsyncJsonResponseHandler jsonResponseHandler = new AsyncJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                loader.setVisibility(View.INVISIBLE);

                // An "error" key in the JSON counts as a rejection; otherwise the valid-data toast
                // shows and the screen closes.
                if (response.has("error")) {
                    ToastHelper.showToast(AccountNewDeviceActivity.this, R.string.invalid_data,
                            R.string.toast_invalid_data, getLayoutInflater(), false, Toast.LENGTH_SHORT);

                } else {
                    ToastHelper.showToast(AccountNewDeviceActivity.this, R.string.valid_data,
                            R.string.toast_valid_data, getLayoutInflater(), true, Toast.LENGTH_SHORT);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

                loader.setVisibility(View.INVISIBLE);
                // Failures use the toast_invalid_codes message, unlike the rejected-reply branch
                // above.
                ToastHelper.showToast(AccountNewDeviceActivity.this, R.string.invalid_data,
                        R.string.toast_invalid_codes, getLayoutInflater(), false, Toast.LENGTH_SHORT);

            }
        };

        // The loader is shown before posting and hidden again at the top of either callback.
        loader.setVisibility(View.VISIBLE);
        // Unlike the postWithFactory calls on the other account screens, this builds a full URL
        // from the client's base URL and posts a plain form.
        client.postForm(client.getBaseUrl() + "/public/mpm/v3/send_token", params,
                jsonResponseHandler);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_new_device);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The client and activity must be set before initViews, whose listeners reach sendToken.
        client = ObnorioApplication.getInstance().getApiClient();
        activity = this;
        initViews();
    }
}
