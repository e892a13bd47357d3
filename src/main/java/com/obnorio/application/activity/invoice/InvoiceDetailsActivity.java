/*
 * Shows one invoice (the account's photo and name, pharmacy, date, prescriber, an intake reminder
 * and one row per product) and lets the user delete it on the server. onCreate takes the API
 * client from the application, then loadData fills account, invoice and products from the local
 * database, and bindViews fills the layout from them and ends with populateProducts. The delete
 * menu item asks for confirmation; deleteInvoice then posts the request over a socket factory
 * built from the account's keys. On an empty JSON reply it deletes the invoice locally and
 * reschedules that account's alarms.
 */
package com.obnorio.application.activity.invoice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.WebViewActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.AlertText;
import com.obnorio.application.model.Invoice;
import com.obnorio.application.model.Product;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceDetailsActivity extends BaseActivity {

    private static final String TAG = InvoiceDetailsActivity.class.getSimpleName();

    /**
     * Loaded from the id the application reports as last activity; its PIN, uid and key pair go
     * into the delete request, while the name and photo on screen come from invoice.account.
     */
    private Account account;
    private Invoice invoice;
    private List<Product> products;
    /**
     * Kept in a field so onDestroy can recycle the decoded bitmap; stays null when the account has
     * no picture.
     */
    private Bitmap photo;
    private List<Product> unusedProducts;
    private List<Product> pendingProducts;
    private JSONArray responseArray;
    /**
     * Set in onCreate; used to send the delete request and as the base of the product advice URLs.
     */
    private ApiClient apiClient;


    /**
     * Load the displayed data.
     */
    private void loadData() {

        Long accountId = ((ObnorioApplication) getApplication()).getLastActivity();

        this.account = new Account();
        // executeSingle returns the first Account row whose id matches, which is then used only by
        // deleteInvoice.
        this.account = new Select().from(Account.class).where("id = ?",accountId).executeSingle();


        // Two entry paths. From a notification, "invoice_id" is a String server id resolved
        // through findByInvoiceId. Otherwise it is the local row id as a long, defaulting to 0.
        if(getIntent().getBooleanExtra("launch_via_notification", false)){


            String invoiceId = getIntent().getExtras().getString("invoice_id");

            Log.e("invoiceId: ", invoiceId) ;
            // findByInvoiceId yields a model whose local id is used to load the invoice again by
            // primary key.
            this.invoice = Invoice.load(Invoice.class, Invoice.findByInvoiceId(invoiceId).getId());
        }else {
            this.invoice = Invoice.load(Invoice.class, getIntent().getLongExtra("invoice_id", 0));


        }
            // populateProducts walks this list in the order findOrderedByInvoice returns, so rows
            // appear in that order.
            this.products = Product.findOrderedByInvoice(invoice);

    }

    /**
     * Bind the view and display data.
     */
    private void bindViews() {
        ImageView imageView = findViewById(R.id.invoice_details_photo);
        TextView nameTextView = findViewById(R.id.invoice_details_name);
        TextView pharmacyTextView = findViewById(R.id.invoice_details_pharmacy);
        TextView dateTextView = findViewById(R.id.invoice_details_date);
        TextView prescriberTextView = findViewById(R.id.invoice_prescripteur);
        TextView messageTextView = findViewById(R.id.invoice_intake_message);
        Button reportEffectsButton = findViewById(R.id.invoice_report_effects);



        // The photo is decoded only for a non-empty picture path; otherwise the image view keeps
        // what the layout gives it.
        if(invoice.account.picture.length() > 0){


            photo = BitmapFactory.decodeFile(invoice.account.picture);

            imageView.setImageBitmap(photo);
        }
        nameTextView.setText(invoice.account.firstName + " " + invoice.account.lastName);
        // pharmacyName is passed through AppUtils.getNameByCip to get the text shown.
        pharmacyTextView.setText(AppUtils.getNameByCip(invoice.pharmacyName));
        dateTextView.setText(String.format(getResources().getString(R.string.invoice_date), invoice.getFormattedDate(this)));
        prescriberTextView.setText(getString(R.string.invoice_practitioner) + ": " + invoice.prescriber);



        // withIntake decides whether the reminder text is shown or the view is removed from the
        // layout.
        if (this.invoice.withIntake) {
            messageTextView.setText(R.string.intake_reminder_message);
        } else {
            messageTextView.setVisibility(View.GONE);
        }


        reportEffectsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvoiceDetailsActivity.this, AdverseEffectsActivity.class);

                // The extra carries the server invoiceId under the key "facture_id", not the local
                // row id.
                intent.putExtra("facture_id", invoice.invoiceId);
                startActivity(intent);
            }

        });

        populateProducts();
    }

    /**
     * Sends a request to delete that prescription.
     */
    private void deleteInvoice() {
        // Offline, only an alert with a close button is shown; nothing is sent and the invoice is
        // kept.
        if (!AppUtils.isNetworkAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.delete_prescritpion_alert).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }

            });
            builder.show();
        } else {
            // Base parameters come from AppUtils, then the invoice id, the PIN and the uid of
            // this.account are added.
            RequestParams requestParams = AppUtils.buildRequestParams(this);

            requestParams.put("invoice_id", String.valueOf(this.invoice.invoiceId));
            requestParams.put("code_pin", this.account.codePin);
            requestParams.put("uid", this.account.uid);

            AsyncJsonResponseHandler asyncJsonResponseHandler = new AsyncJsonResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only an empty JSON object counts as success. Any other body leaves both the
                    // local invoice and the screen as they are.
                    if (response.length() == 0) {
                        // The account is read before delete() so its alarms can be rescheduled
                        // once the invoice row is gone.
                        Account account = invoice.account;

                        invoice.delete();
                        AlarmScheduler.scheduleAlarms(InvoiceDetailsActivity.this, account);
                        finish();
                    }
                }

            };

            try {


                // Building the SSL factory from the account's public and private keys, or posting,
                // may throw; the exception is only logged and the screen stays open.
                apiClient.postWithFactory("mpm/v3/invoice_delete", requestParams, asyncJsonResponseHandler, AppUtils.createSslSocketFactory(this.account.publicKey, this.account.privateKey));


            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Display the product prices.
     */
    private void populateProducts() {
        LinearLayout productList = findViewById(R.id.invoice_products_list);

        // Clearing first keeps rows from being added twice if this runs again on the same layout.
        productList.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.e(">>> size ssp products: ", this.products.size()+"");

        for (final Product product : this.products) {

            // Inflated without a parent; the row is attached at the end of each pass of the loop.
            View productItem = inflater.inflate(R.layout.list_item_product, null);

            //Pour les produit de la SSP
            if(product.alerteSSPId != 0) {


                // Rows with a non-zero alerteSSPId open MedicineDetailsActivity; all other rows go
                // to the else branch.
                TextView nameTextView = productItem.findViewById(R.id.list_item_product_name);
                TextView productCommentTextView = productItem.findViewById(R.id.list_item_product_comment);
                TextView productSSPMessageTextView = productItem.findViewById(R.id.list_item_product_sspmessage);
                TextView sspNotificationsTextView = productItem.findViewById(R.id.list_item_ssp_notifications);


                ImageView moreImageView = productItem.findViewById(R.id.list_item_product_more);



                nameTextView.setText(product.designation + " x" + product.quantity);
                // Same text as the name, held in a final local for the click listener: designation
                // "A" with quantity 2 gives "A x2".
                final String title = product.designation + " x" + product.quantity;
                productCommentTextView.setText(product.comment);
                moreImageView.setVisibility(View.VISIBLE);

                AlertText alertText = product.getAlertText();

                // The alert message is shown under the product only when detailMessage is exactly
                // "ORDONNANCE".
                if(alertText.detailMessage.equals("ORDONNANCE")){

                    productSSPMessageTextView.setText(alertText.message);
                    productSSPMessageTextView.setVisibility(View.VISIBLE);
                }

                // The notifications label is shown on every row of this kind, whatever the alert
                // text says.
                sspNotificationsTextView.setVisibility(View.VISIBLE);

                productItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(InvoiceDetailsActivity.this, MedicineDetailsActivity.class);
                        // MedicineDetailsActivity looks up the alert detail from this id and shows
                        // the title passed with it.
                        intent.putExtra("alerteSSPId", product.alerteSSPId);
                        intent.putExtra("title", title);
                        startActivity(intent);

                    }

                });

                //Pour les produits pas de la SSP
            }else{

                TextView nameTextView = productItem.findViewById(R.id.list_item_product_name);
                TextView productCommentTextView = productItem.findViewById(R.id.list_item_product_comment);



                ImageView adviceImageView = productItem.findViewById(R.id.list_item_product_advice);
                ImageView moreImageView = productItem.findViewById(R.id.list_item_product_more);




                nameTextView.setText(product.designation + " x" + product.quantity);
                productCommentTextView.setText(product.comment);

                // These rows get the advice and more icons and a click action only when
                // hasAdviceLink is set; otherwise they cannot be clicked.
                if (product.hasAdviceLink) {
                    adviceImageView.setVisibility(View.VISIBLE);
                    moreImageView.setVisibility(View.VISIBLE);

                    productItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // With productId 42 this gives the client's base URL followed by
                            // "/prescription_advice.php?product_id=42".
                            String url = apiClient.getBaseUrl() + "/prescription_advice.php?product_id=" + product.productId;

                            Intent intent = new Intent(InvoiceDetailsActivity.this, WebViewActivity.class);
                            intent.putExtra("url", url);
                            // The title is passed as a string resource id (an int), not as text.
                            intent.putExtra("title", R.string.product_title);
                            startActivity(intent);
                        }

                    });
                }

            }

            productList.addView(productItem);
        }
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState the saved bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_details);
        setTitle(R.string.invoice_title);
        // The client must be set before bindViews, whose click listeners read it.
        apiClient = ObnorioApplication.getInstance().getApiClient();

        // loadData must run before bindViews, which reads invoice and products without null
        // checks.
        loadData();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Allow action bar back button
        bindViews();
    }

    /**
     * Called when the options menu is created.
     *
     * @param menu the menu.
     *
     * @return true to display the menu, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete action is added in code rather than from a menu resource.
        MenuItem menuItem = menu.add(R.string.delete);

        menuItem.setIcon(R.drawable.icon_delete);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            /**
             * Called when a menu item is clicked.
             *
             * @param menuItem the clicked menu item.
             *
             * @return true to signal the event has been handled, false otherwise.
             */
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the "yes" button goes on to deleteInvoice; cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceDetailsActivity.this);

                builder.setMessage(R.string.alert_delete_prescription).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInvoice();
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });
                builder.show();

                // Returning false leaves the click unconsumed, so the framework may still pass it
                // to onOptionsItemSelected, where a non-home id goes to the superclass.
                return false;
            }

        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // photo is null when no picture was decoded, so recycling is guarded.
        if (photo != null) {
            photo.recycle();
        }
        super.onDestroy();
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
