package com.obnorio.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnorio.application.R;
import com.obnorio.application.model.Pharmacy;

import java.util.List;

/**
 * Custom adapter used to display a list of {@link Pharmacy}s.
 */
public class PharmacyHomeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;

    private List<Pharmacy> pharmacies;

    public PharmacyHomeAdapter(Context context, List<Pharmacy> pharmacies) {
        this.context = context;

        this.inflater = LayoutInflater.from(context);
        this.pharmacies = pharmacies;
    }

    /**
     * This method returns the {@link Pharmacy} at the given position
     */
    public Pharmacy getPharmacy(int position) {
        return pharmacies.get(position);
    }

    /**
     * This method replaces all pharmacies in the adapter
     *
     * @param pharmacies a list of {@link Pharmacy}s to be displayed
     */
    public void setPharmacies(List<Pharmacy> pharmacies) {
        this.pharmacies = pharmacies;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pharmacies.size();
    }

    @Override
    public Object getItem(int position) {
        return getPharmacy(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PharmacyHomeViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_pharmacy_home, null);
            viewHolder = new PharmacyHomeViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.list_item_pharmacy_name);
            viewHolder.infosView = convertView.findViewById(R.id.list_item_pharmacy_infos);
            viewHolder.stateImageView = convertView.findViewById(R.id.list_item_pharmacy_state_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PharmacyHomeViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(getPharmacy(position).name);
        // Unknown status codes map to 0, which clears the image.
        viewHolder.stateImageView.setImageResource(viewHolder.getStateIcon(getPharmacy(position).statusCode));
        viewHolder.infosView.setText(viewHolder.getInfos(context, getPharmacy(position)));

        return convertView;
    }

    /**
     * A view holder is used to access quickly to the subviews
     * of the main view of a list item
     */
    static class PharmacyHomeViewHolder {

        TextView nameView;
        TextView infosView;
        ImageView stateImageView;

        /**
         * This method gives the right icon for the given code
         *
         * @param statusCode the pharmacy's status code
         */
        public int getStateIcon(int statusCode) {
            // Codes 2 and 4 both use the grey indicator.
            switch (statusCode) {
                case 1:
                    return R.drawable.indicator_green;
                case 2:
                    return R.drawable.indicator_grey;
                case 3:
                    return R.drawable.indicator_red;
                // Code 4 is handled here as well, unlike the list adapter's status icon.
                case 4:
                    return R.drawable.indicator_grey;
            }
            return 0;
        }

        /**
         * This method creates an human friendly description for the given {@link Pharmacy}
         *
         * @param context  the current context
         * @param pharmacy the associated pharmacy holding infos
         */
        public String getInfos(Context context, Pharmacy pharmacy) {
            String infos = "";
            // Status code 4: no opening hours known
            if (pharmacy.statusCode == 4)
                infos += context.getResources().getString(R.string.no_hours);
            else
                infos += pharmacy.statusLabel;

            infos += " - " + pharmacy.city;
            return infos;
        }

    }

}
