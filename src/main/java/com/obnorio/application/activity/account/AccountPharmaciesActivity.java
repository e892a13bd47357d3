/*
 * Lists the pharmacies associated with the account whose id arrives in the "account_id" extra and
 * offers a button to associate another. onResume reloads the associations and rebuilds the list
 * each time the screen comes back, so changes made on the AccountAssociateMWS screen show on
 * return. Only a certified account's associations are listed; any other case yields the empty
 * message.
 */
package com.obnorio.application.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AccountPharmaciesActivity extends BaseActivity {

    private List<Association> associatedPharmacies;

    private void loadAssociatedPharmacies() {

        // -1 marks a missing extra and leads to an empty list.
        long accountId = getIntent().getLongExtra("account_id", -1);

        if (accountId == -1) {
            associatedPharmacies = new ArrayList<>();
        } else {
            // Because of the accountCertified = 1 condition, an uncertified or unknown id finds no
            // row, and the early return below keeps the empty list.
            Account currentAccount = new Select().from(Account.class)
                    .where("id = ? AND accountCertified = 1", accountId).executeSingle();

            associatedPharmacies = new ArrayList<>();

            if (currentAccount == null) return;

            associatedPharmacies = currentAccount.getAssociations();
        }
    }

    private void showPharmacies() {

        LinearLayout associateButton = findViewById(R.id.account_details_associate_a_pharmacy);
        TextView noAssociations = findViewById(R.id.account_details_no_associations);

        // Afficher le TextView "Aucune pharmacie associée"
        if (associatedPharmacies.isEmpty()) {
            noAssociations.setVisibility(View.VISIBLE);
        } else {
            // Remplir la liste des pharmacies associées
            noAssociations.setVisibility(View.GONE);
            LinearLayout associationLayout = findViewById(R.id.account_details_associated_pharmacies);
            // onResume calls this on every return, so old rows are removed before the list is
            // filled again to avoid duplicates.
            associationLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            for (Association association : associatedPharmacies) {
                // With a null parent, the row is inflated unattached and gets its layout
                // parameters from addView below.
                View listItem = inflater.inflate(R.layout.list_item_associated_pharmacy, null);
                TextView listItemText = listItem.findViewById(R.id.list_item_associated_pharmacy);
                listItemText.setText(association.pharmacyName);
                associationLayout.addView(listItem);
            }
        }

        // Ajouter les évènements
        associateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent accountAssoc = new Intent(AccountPharmaciesActivity.this, AccountAssociateMWS.class);
                accountAssoc.putExtra("pasdecode", false);

                startActivity(accountAssoc);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_pharmacies);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.mes_pharmacies);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate lets the list pick up associations added while the
        // screen was in the background.
        loadAssociatedPharmacies();
        showPharmacies();
    }
}
