/*
 * Feeds a list widget with account rows, each showing an avatar and a name, and reuses inflated
 * rows through a ViewHolder kept in the view tag. Position 0 is a special "add new account" row:
 * its label comes from a string resource, and when its account has no picture it shows the add
 * avatar instead of the default one.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnorio.application.R;
import com.obnorio.application.model.Account;

import java.util.List;

public class AccountAdapter extends BaseAdapter
{
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Index 0 must still hold an Account even though its name is never shown, because getView
     * reads that account's picture for the avatar.
     */
    private List<Account> accounts;

    public AccountAdapter(Context context, List<Account> accounts)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.accounts = accounts;
    }

    public Account getAccount(int position)
    {
        return accounts.get(position);
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged so the widget redraws with the
     * new rows and count.
     */
    public void setAccounts(List<Account> accounts)
    {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so an id changes whenever the list is reordered.
        return position;
    }

    @Override
    public Object getItem(int position)
    {
        return getAccount(position);
    }

    @Override
    public int getCount()
    {
        return this.accounts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the layout params of the layout's root are not
            // applied.
            convertView = this.inflater.inflate(R.layout.list_item_account, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.list_item_account_name);
            holder.imageView = convertView.findViewById(R.id.list_item_account_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bindAvatar(this.context, holder.imageView, position, this.getAccount(position));
        // Example: position 0 shows the add_new_account string; a later account with firstName "A"
        // and lastName "B" shows "A B".
        holder.nameView.setText((position == 0) ? this.context.getResources().getString(R.string.add_new_account) : this.getAccount(position).firstName + " " + this.getAccount(position).lastName);

        return convertView;
    }

    static class ViewHolder
    {
        TextView nameView;
        ImageView imageView;

        public void bindAvatar(Context context, ImageView imageView, int position, Account account)
        {
            // A null or empty picture path falls back to a resource: avatar_add at position 0 and
            // avatar_default elsewhere. Otherwise the path is decoded as an image file; if it
            // cannot be decoded, createFromPath returns null and the image is cleared.
            if (account.picture == null || account.picture.length() <= 0) {
                imageView.setImageResource((position == 0) ? R.drawable.avatar_add : R.drawable.avatar_default);
            } else {
                Drawable drawable = Drawable.createFromPath(account.picture);
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
