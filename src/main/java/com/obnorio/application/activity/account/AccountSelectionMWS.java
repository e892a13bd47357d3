package com.obnorio.application.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.activity.advice.AdvicesActivity;
import com.obnorio.application.activity.prescription.PrescriptionsActivity;
import com.obnorio.application.activity.treatment.TreatmentsActivity;
import com.obnorio.application.adapter.AccountSelectionAdapter;
import com.obnorio.application.adapter.ItemClickListener;
import com.obnorio.application.model.Account;
import com.obnorio.application.ui.BaseActivity;

/**
 * The accounts stored on this device. Choosing a certified account makes it the application's
 * active account and asks for its PIN; once unlocked, the section the counter names opens, or
 * Home. An account that was never certified (an older local one) goes to its migration. Adding an
 * account leads into the association flow.
 */
public class AccountSelectionMWS extends BaseActivity implements ItemClickListener {
    private static final int UNLOCK_REQUEST = 1;

    private AccountSelectionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_selection_mws);
        getSupportActionBar().setTitle(R.string.choose_account);

        adapter = new AccountSelectionAdapter(this, Account.listAll(), this);
        RecyclerView list = findViewById(R.id.account_selection_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.account_selection_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No active account, so that the association makes a new account.
                ((ObnorioApplication) getApplication()).setLastActivity(-1L);
                // As from the associated pharmacies: no pre-registration link on the code screen.
                startActivity(new Intent(AccountSelectionMWS.this, AccountAssociateMWS.class).putExtra("pasdecode", false));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setAccounts(Account.listAll());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position, Model model) {
        Account account = (Account) model;
        ObnorioApplication application = (ObnorioApplication) getApplication();
        application.setLastActivity(account.getId());
        application.setSyncing(false);
        if (account.accountCertified) {
            startActivityForResult(new Intent(this, AccountCodePinActivity.class), UNLOCK_REQUEST);
        } else {
            startActivity(new Intent(this, AccountAssociateMigration.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PIN screen sets syncing once the PIN is right, then finishes.
        ObnorioApplication application = (ObnorioApplication) getApplication();
        if (requestCode == UNLOCK_REQUEST && application.getSyncing()) {
            int counter = application.getCounter();
            Class<?> next = counter == 1 ? PrescriptionsActivity.class : counter == 2 ? AdvicesActivity.class
                    : counter == 3 ? TreatmentsActivity.class : HomeActivity.class;
            startActivity(new Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }
}
