/*
 * Asks the server for an activation code for the account the application last opened and shows it
 * on screen. onCreate loads that account, then initViews wires the generate button, which posts
 * the account's stored PIN through a socket factory made from its key pair. A successful reply
 * reveals the info text and the "activation_code" value, while a failure only hides the loader.
 */
package com.obnorio.application.activity.account;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ObnorioTextView;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountOnOtherDeviceActivity extends BaseActivity {

    private static final String TAG = AccountOnOtherDeviceActivity.class.getSimpleName();

    private Account account;
    private ProgressBar loader;
    private LinearLayout generateButton;
    private ObnorioTextView infoText;
    private ObnorioTextView codeText;

    private ApiClient client;

    private void loadAccount() {

        // The application's last-activity value is used as the database id of the account whose
        // PIN and keys are sent.
        Long activeAccountId = ((ObnorioApplication) getApplication()).getLastActivity();

        account = new Account();
        account = new Select().from(Account.class).where("id = ?", activeAccountId).executeSingle();
    }

    private void initViews() {
        infoText = findViewById(R.id.generate_new_device_code_info);
        codeText = findViewById(R.id.generated_new_device_code);

        loader = findViewById(R.id.generate_new_token_loader);

        generateButton = findViewById(R.id.generate_new_token);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loader.setVisibility(View.VISIBLE);

                RequestParams params = AppUtils.buildRequestParams(getApplicationContext());
                // The PIN comes from the stored account, not from user input, so the button needs
                // no form.
                params.put("code_pin", account.codePin);

                AsyncJsonResponseHandler handler = new AsyncJsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        // The views are revealed before the code is read. A reply without
                        // "activation_code" therefore logs the JSONException with the info and
                        // code views already visible and the code text unchanged.
                        try {
                            loader.setVisibility(View.GONE);
                            infoText.setVisibility(View.VISIBLE);
                            codeText.setVisibility(View.VISIBLE);

                            codeText.setText(response.getString("activation_code"));
                        } catch (JSONException e) {
                            Log.e(TAG, "Error when parsing JSON", e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        // No message is shown on failure; the button keeps its listener and can be
                        // pressed again.
                        loader.setVisibility(View.GONE);
                    }
                };

                try {
                    // Unlike retrieve_pin, this path has no "public/" prefix. If building the
                    // factory or posting throws, the error is logged and ends as a failed
                    // request.
                    client.postWithFactory("mpm/v3/get_activation_token", params, handler,
                            AppUtils.createSslSocketFactory(account.publicKey,
                                    account.privateKey));
                } catch (Exception e) {
                    Log.e(TAG, "Error when getting activation code", e);
                    // The caught exception is passed on as a failure with status 0 and null
                    // headers so that the loader is hidden.
                    handler.onFailure(0, null, e.getMessage(), e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.account_on_other_device);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_account_on_other_device);

        client = ObnorioApplication.getInstance().getApiClient();

        // The account is loaded once per creation, and the click listener reads its PIN and keys
        // at each press.
        loadAccount();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
