package com.obnorio.application.activity.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.obnorio.application.R;
import com.obnorio.application.adapter.InvoiceAdapter;
import com.obnorio.application.adapter.ItemClickListener;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.ui.BaseActivity;

import java.util.List;

/**
 * The activity to display all invoices of a given account.
 */
public class InvoicesActivity extends BaseActivity implements ItemClickListener {

    private Account account;
    private InvoiceAdapter adapter;
    private List<Invoice> invoices;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Load the displayed data.
     */
    private void loadInvoices() {

        this.account = Account.load(Account.class, getIntent().getLongExtra("account_id", 0));

        Log.e("accoundId: ", account.getId()+"" );
        // The list shown is the account's renewals.
        this.invoices = this.account.getRenewals();
    }

    /**
     * Bind views to data.
     */
    private void bindViews() {
        setTitle(String.format(getResources().getString(R.string.invoices_title), this.account.firstName));
        this.emptyView = findViewById(R.id.invoices_no_invoice);
    }

    /**
     * Called when an invoice is clicked.
     *
     * @param position the position in the list.
     * @param item the clicked item.
     */
    @Override
    public void onItemClick(int position, Model item) {
        Intent intent = new Intent(this, InvoiceDetailsActivity.class);

        // The local row id is passed as a long, which InvoiceDetailsActivity reads on its
        // non-notification path.
        intent.putExtra("invoice_id", item.getId());
        startActivity(intent);
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState the saved bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Data is loaded here for the title, and again in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        this.recyclerView = findViewById(R.id.activity_invoices_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadInvoices();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Allow action bar back button
        bindViews();
    }

    /**
     * Called when a menu item has been selected.
     *
     * @param item the selected item.
     *
     * @return true if this call has been eaten, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {

        super.onResume();
        // Reloads on every resume so that invoices deleted in the details screen disappear from
        // the list.
        loadInvoices();
        bindViews();

        if (this.invoices.size() == 0) {

            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);

        } else {

            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);

            // The adapter is created once and reused afterwards; an empty list hides it.
            if (this.recyclerView.getAdapter() == null) {

                this.adapter = new InvoiceAdapter(this, this.invoices, this);
                this.recyclerView.setAdapter(this.adapter);

            } else {

                this.adapter.setInvoices(this.invoices);
                this.adapter.notifyDataSetChanged();

            }

        }

    }

}
