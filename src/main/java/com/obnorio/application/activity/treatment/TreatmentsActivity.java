package com.obnorio.application.activity.treatment;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.adapter.TreatmentAdapter;
import com.obnorio.application.model.Account;
import com.obnorio.application.ui.BaseActivity;

/**
 * The treatments of the accounts on this device: each account with its number of prescriptions
 * with reminders, the renewal badge of the active account, and the ways to its intakes and
 * invoices.
 */
public class TreatmentsActivity extends BaseActivity {

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatments);
        setTitle(R.string.treatments_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.activity_treatments_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reloads on every resume, so that counts changed by a sync show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Account account = Account.load(Account.class, ((ObnorioApplication) getApplication()).getLastActivity());
        recyclerView.setAdapter(new TreatmentAdapter(this, Account.listAll(), account));
    }
}
