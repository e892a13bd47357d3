/*
 * Lists the current account's advices from the local database and lets the user open one or start
 * sending a new one. The list is reloaded in onResume each time the screen comes back, so changes
 * made on the details screen, such as a deletion, appear without extra calls. Opening an unread
 * answered advice also posts a read notice to the server and, on an empty JSON reply, marks it
 * archived locally. The details screen opens at once, without waiting for that reply.
 */
package com.obnorio.application.activity.advice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.AdviceAdapter;
import com.obnorio.application.adapter.ItemClickListener;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Advice;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class AdvicesActivity extends BaseActivity implements ItemClickListener {

    private final String TAG = AdvicesActivity.class.getSimpleName();

    private ApiClient apiClient;
    private Account account;

    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Created on the first non-empty load and then reused; later loads only replace its list.
     */
    private AdviceAdapter adapter;

    private void initViews() {
        LinearLayout btnNewAdvice = findViewById(R.id.advices_new_advice);
        btnNewAdvice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoChoiceDialog();
            }
        });

        emptyView = findViewById(R.id.advices_no_advice);

        recyclerView = findViewById(R.id.activity_advices_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void showPhotoChoiceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] options = new CharSequence[]{
                getResources().getString(R.string.without_photo),
                getResources().getString(R.string.take_a_photo),
                getResources().getString(R.string.choose_a_photo)
        };

        builder.setTitle(getResources().getString(R.string.send_an_advice_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(AdvicesActivity.this, SendAdviceActivity.class);
                // Choice 0 adds no type extra, so the send screen receives none; choices 1 and 2
                // pass the distinct type codes 1234 and 1235.
                if (which == 1) {
                    // take a new photo
                    intent.putExtra("type", 1234);
                } else if (which == 2) {
                    // pick an existing photo
                    intent.putExtra("type", 1235);
                }
                startActivity(intent);
            }
        });
        builder.show();
    }

    @Override
    public void onItemClick(int position, Model model) {
        final Advice advice = (Advice) model;
        // Only advices that are not yet archived and have status 1 or 2 trigger the read notice;
        // all others open directly.
        if (!advice.archived && (advice.statusCode == 1 || advice.statusCode == 2)) {
            RequestParams params = AppUtils.buildRequestParams(this);
            params.put("id", advice.adviceId);
            params.put("code_pin", String.valueOf(account.codePin));
            AsyncJsonResponseHandler readHandler = new AsyncJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // An empty JSON object is the success signal; the saved archived flag stops
                    // the notice from being sent again and sorts the row lower on the next resume.
                    if (jsonObject.length() == 0) {
                        advice.archived = true;
                        advice.save();
                    }
                }
            };
            // Building the socket factory from the account keys or posting may throw; the error is
            // only logged and the details screen still opens.
            try {
                apiClient.postWithFactory("mpm/v3/read", params, readHandler,
                        AppUtils.createSslSocketFactory(
                                account.publicKey,
                                account.privateKey));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        Intent i = new Intent(this, AdviceDetailsActivity.class);
        // The details screen receives only the local row id and loads the advice from the database
        // again.
        i.putExtra("advice_id", advice.getId());
        startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advices);

        apiClient = ObnorioApplication.getInstance().getApiClient();
        ((ObnorioApplication) getApplication()).setCounter(0);
        // The account is the one the application reports as last active; onResume filters advices
        // by its id.
        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();
        account = new Account();
        account = new Select().from(Account.class).where("id = ?", accountId).executeSingle();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.advices_title);
        }
        initViews();
        // Camera permission is requested when the screen is created, before the user reaches the
        // take-a-photo option.
        AppUtils.requestCameraPermissions(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // archived ASC puts unarchived rows first and date DESC orders each group newest
            // first; for example, an unarchived advice from last week comes before an archived one
            // from today.
            List<Advice> advices = new Select().from(Advice.class).where("Account = ?", account.getId()).orderBy("archived ASC, date DESC").execute();

            if (advices.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The first non-empty load creates the adapter with this activity as click
                // listener; later loads reuse it and notify a full refresh.
                if (recyclerView.getAdapter() == null) {
                    adapter = new AdviceAdapter(this, advices, this);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setAdvices(advices);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException, for example when no account was found so account.getId()
            // fails, falls back to showing the empty view.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

}
