/*
 * Feeds a RecyclerView of accounts, one row each. Each row shows a photo, the full name and a
 * count of prescriptions with intake reminders, and has two tappable areas that open the intakes
 * or invoices screen for that account. Rows are created in onCreateViewHolder and filled by
 * TreatmentViewHolder.bind from the account at the bound position. The notification marker in each
 * new row is set from the renewals of the one selected account passed to the constructor, not from
 * the row's own account.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.R;
import com.obnorio.application.activity.intake.IntakesActivity;
import com.obnorio.application.activity.invoice.InvoicesActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Invoice;

import java.util.List;

/**
 * The adapter for displaying the accounts list.
 */
public class TreatmentAdapter extends RecyclerView.Adapter<TreatmentAdapter.TreatmentViewHolder> {
   private Context context;
   private List<Account> accounts;
   private Account selectedAccount;
   /**
    * Holds only the marker of the most recently created row.
    */
   TextView notificationsView;

    /**
     * @param accounts أقائمة الحسابات
     */
    public TreatmentAdapter(Context context, List<Account> accounts,Account account) {
        this.context = context;
        this.accounts = accounts;
        this.selectedAccount = account;
    }

    @Override
    public TreatmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_treatment, parent, false);
         notificationsView =itemView.findViewById(R.id.ssp_notifications);

        // Queried once per created row, not once per bind, so a reused row keeps the marker state
        // from when it was inflated.
        List<Invoice> invoices = Invoice.findRenewalsByAccount(selectedAccount);
        Log.e("invoice size: ", ""+invoices.size());
        // Hidden when the selected account has no renewals.
        notificationsView.setVisibility(invoices == null || invoices.isEmpty() ? View.GONE : View.VISIBLE);
        return new TreatmentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TreatmentViewHolder holder, int position) {
        Account account = accounts.get(position);
        holder.bind(context, account);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * @return أقائمة الحسابات
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * @param accounts الحسابات
     */
    public void setAccounts(List<Account> accounts) {
        // Only replaces the list reference; this method does not notify the RecyclerView of the
        // change.
        this.accounts = accounts;
    }



    /**
     * The accounts list item view holder.
     */
    static class TreatmentViewHolder extends RecyclerView.ViewHolder {

        /**
         * View references are looked up once in the constructor and reused on each bind.
         */
        ImageView accountImage;
        TextView accountName;
        TextView invoicesCount;
        LinearLayout checkIntakesLayout;
        LinearLayout invoicesLayout;


        public TreatmentViewHolder(View itemView) {
            super(itemView);
            accountImage = itemView.findViewById(R.id.list_item_treatment_account_image);
            accountName = itemView.findViewById(R.id.list_item_treatment_account_name);
            invoicesCount = itemView.findViewById(R.id.list_item_treatment_account_invoices);
            checkIntakesLayout = itemView.findViewById(R.id.list_item_treatment_check_intakes);
            invoicesLayout = itemView.findViewById(R.id.list_item_treatment_invoices);

        }

        /**
         * @param context الاطار
         * @param account الحساب
         */
        private void loadAccountImage(Context context, Account account) {
        	// A non-empty picture is treated as a file path and decoded into a drawable. A null or
        	// empty picture gets the default avatar.
        	if(account.picture != null && account.picture.length() > 0) {
                final Drawable accountImageDrawable = Drawable.createFromPath(account.picture);
                accountImage.setImageDrawable(accountImageDrawable);
        	} else {
                accountImage.setImageResource(R.drawable.avatar_default);
        	}
        }

        /**
         * أربط عرض المساحة
         *
         * @param context the UI context
         * @param account the account
         */
        public void bind(final Context context, final Account account) {
            loadAccountImage(context, account);

            accountName.setText(String.format("%s %s", account.firstName, account.lastName));

            // For example, 0 gives the no-prescription text, 1 the singular pattern filled with
            // "1", and 3 the plural pattern filled with "3".
            int count = account.countInvoicesWithIntake();
            if(count == 0)
                invoicesCount.setText(R.string.no_prescription);
            else if(count == 1)
                invoicesCount.setText(String.format(context.getResources().getString(R.string.prescription_with_reminder), String.valueOf(count)));

            else
                invoicesCount.setText(String.format(context.getResources().getString(R.string.prescriptions_with_reminder), String.valueOf(count)));

            // The listener captures this row's account, so the tap passes that account's id as
            // "account_id". The invoices listener below does the same.
            checkIntakesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, IntakesActivity.class);
                    intent.putExtra("account_id", account.getId());
                    context.startActivity(intent);
                }
            });

            invoicesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, InvoicesActivity.class);
                    intent.putExtra("account_id", account.getId());
                    context.startActivity(intent);
                }
            });
        }
    }
}
