package com.obnorio.application.activity.invoice;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.activeandroid.query.Select;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.AlertText;
import com.obnorio.application.model.SspAlert;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ObnorioTextView;

/**
 * Shows the SSP alert text for the product chosen in the invoice details, titled with its
 * designation and quantity.
 */
public class MedicineDetailsActivity extends BaseActivity {

    private Account account;
    private AlertText alertText;

    private String title;


    /**
     * Load the displayed data.
     */
    private void loadData() {

        // The account is loaded the same way as in InvoiceDetailsActivity but is not used on this
        // screen.
        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();

        this.account = new Account();
        this.account = new Select().from(Account.class).where("id = ?",accountId).executeSingle();

        Log.e("alerteSSPId", getIntent().getLongExtra("alerteSSPId", 0)+"");
        // An absent "alerteSSPId" extra becomes 0; bindViews then reads alertText without a null
        // check.
        this.alertText = SspAlert.findDetailByAlerteId(getIntent().getLongExtra("alerteSSPId", 0));

        this.title = getIntent().getStringExtra("title");


    }

    /**
     * Bind the view and display data.
     */
    private void bindViews() {

        ObnorioTextView titleTextView = findViewById(R.id.medicine_title);
        ObnorioTextView detailsTextView = findViewById(R.id.medicine_details);


        titleTextView.setText(title);


        // A null or empty message leaves the details view at its layout default.
        if(alertText.message != null && !alertText.message.isEmpty())
            detailsTextView.setText(alertText.message);

    }


    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState the saved bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_details);
        setTitle(R.string.medicine_details_title);

        loadData();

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

}
