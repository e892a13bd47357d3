package com.obnorio.application.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.R;
import com.obnorio.application.model.Account;

import java.util.List;

/**
 * Custom adapter used to display a list of {@link Account}s.
 */
public class AccountSelectionAdapter extends RecyclerView.Adapter<AccountSelectionAdapter.AccountViewHolder> {

    private ItemClickListener listener;

    private List<Account> accounts;
    private Context context;

    /**
     * Constructor
     */
    public AccountSelectionAdapter(Context context, List<Account> accounts, ItemClickListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_account_mws, parent, false);
        return new AccountViewHolder(view);
    }

    /**
     * This method returns the list of {@link Account}s in the adapter
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        Account account = accounts.get(position);
        holder.bind(context, account);

        // With a null listener no click handler is set, so a recycled row can keep an earlier
        // handler.
        if (listener != null) {
            final Account accountFinal = account;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, accountFinal);
                }
            });
        }
    }

    /**
     * This method replaces all account in the adapter
     *
     * @param accounts a list of {@link Account}s to be displayed
     */
    public void setAccounts(List<Account> accounts) {
        // The adapter is not notified here; the caller has to trigger a redraw.
        this.accounts = accounts;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * A view holder is used to access quickly to the subviews
     * of the main view of a list item
     */
    static class AccountViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView surnameView;

        private ImageView photoView;
        private LinearLayout layout;

        /**
         * Constructor
         */
        public AccountViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.list_item_account_name);
            surnameView = view.findViewById(R.id.list_item_account_surname);
            photoView = view.findViewById(R.id.list_item_account_image);
            layout = view.findViewById(R.id.list_item_full_layout);
        }

        /**
         * This method binds the {@link Account}s data to controls
         * @param context the current context
         * @param account the associated account containing data
         */
        public void bind(Context context, Account account) {
            nameView.setText(account.firstName);
            surnameView.setText(account.lastName);

            // A non-empty path is loaded from a file; if decoding fails, createFromPath returns
            // null and the image is cleared.
            if (account.picture != null && account.picture.length() > 0) {
                Drawable avatar = Drawable.createFromPath(account.picture);
                photoView.setImageDrawable(avatar);
            } else {
                photoView.setImageResource(R.drawable.avatar_default);
            }

            // Accounts with an email get the light background; those without one get the darker
            // grey.
            if (account.email != null && !account.email.isEmpty())
                layout.setBackgroundColor(Color.parseColor("#F9F9F9"));
            else
                layout.setBackgroundColor(Color.parseColor("#AAAAAA"));
        }

    }

}
