package com.obnorio.application.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.R;
import com.obnorio.application.model.Pharmacy;

import java.util.List;

/**
 * Custom adapter used to display a list of {@link Pharmacy}s.
 */
public class PharmacyListAdapter extends RecyclerView.Adapter<PharmacyListAdapter.PharmacyListViewHolder> {

    private boolean addMode;

    private List<Pharmacy> pharmacies;
    private Context context;

    private ItemClickListener listener;

    public PharmacyListAdapter(Context context, List<Pharmacy> pharmacies, boolean addMode, ItemClickListener listener) {
        this.context = context;
        this.pharmacies = pharmacies;
        this.addMode = addMode;

        this.listener = listener;
    }

    @Override
    public PharmacyListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_pharmacy_list, parent, false);
        return new PharmacyListViewHolder(view);
    }

    /**
     * This method returns the list of {@link Pharmacy}s in the adapter
     */
    public List<Pharmacy> getPharmacies() {
        return pharmacies;
    }

    @Override
    public void onBindViewHolder(final PharmacyListViewHolder holder, final int position) {
        final Pharmacy pharmacy = pharmacies.get(position);
        holder.bind(context, pharmacy, addMode);

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, pharmacy);
                }
            });
        }
    }

    /**
     * This method replaces all pharmacies in the adapter
     *
     * @param pharmacies a list of {@link Pharmacy}s to be displayed
     */
    public void setPharmacies(List<Pharmacy> pharmacies) {
        this.pharmacies = pharmacies;
    }

    @Override
    public int getItemCount() {
        return pharmacies.size();
    }

    /**
     * A view holder is used to access quickly to the subviews
     * of the main view of a list item
     */
    static class PharmacyListViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView distanceView;
        private TextView statusView;

        private ImageView moreView;

        public PharmacyListViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.list_item_pharmacy_list_name);
            distanceView = view.findViewById(R.id.list_item_pharmacy_list_distance);
            statusView = view.findViewById(R.id.list_item_pharmacy_list_status);
            moreView = view.findViewById(R.id.list_item_pharmacy_list_more);
        }

        /**
         * This method returns the correct state icon depending on the status code
         *
         * @param statusCode the pharmacy's status code
         */
        private int getStatusIcon(int statusCode) {
            switch (statusCode) {
                case 1:
                    return R.drawable.indicator_green;
                case 2:
                    return R.drawable.indicator_grey;
                case 3:
                    return R.drawable.indicator_red;
            }
            return 0;
        }

        /**
         * This method returns the correct "more" icon, depending on the mode
         *
         * @param addMode is this view using the "mode add"
         */
        private int getActionIcon(boolean addMode) {
            if (!addMode)
                return R.drawable.table_more_states;
            else
                return R.drawable.table_add_states;
        }

        /**
         * This method returns the correct color depending on the status code
         *
         * @param statusCode the pharmacy's status code
         */
        private ColorStateList getStatusColor(Context context, int statusCode) {
            // Code 1 is green and code 4 grey; every other code, including 2 and 3, falls back to
            // pink.
            switch (statusCode) {
                case 1:
                    return context.getResources().getColorStateList(R.drawable.table_text_green_states);
                case 4:
                    return context.getResources().getColorStateList(R.drawable.table_text_grey_states);
            }
            return context.getResources().getColorStateList(R.drawable.table_text_pink_states);
        }

        /**
         * This method binds the {@link Pharmacy}s data to controls
         *
         * @param context       the current context
         * @param pharmacy the associated pharmacy containing data
         */
        public void bind(Context context, Pharmacy pharmacy, boolean addMode) {
            nameView.setText(pharmacy.name);
            // City and distance are joined with a bare "-", with no spaces.
            distanceView.setText(pharmacy.city + "-" + pharmacy.getDistanceLabel());
            statusView.setText(pharmacy.statusLabel);
            statusView.setTextColor(getStatusColor(context, pharmacy.statusCode));
            moreView.setImageResource(getActionIcon(addMode));
        }
    }

}
