package com.obnorio.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.R;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.util.AppUtils;

import java.util.List;

/**
 * Custom adapter used to display a list of {@link Prescription}s.
 */
public class PrescriptionAdapter extends RecyclerView.Adapter<PrescriptionAdapter.PrescriptionViewHolder> {

    private ItemClickListener listener;

    private List<Prescription> prescriptions;
    private Context context;

    public PrescriptionAdapter(Context context, List<Prescription> prescriptions, ItemClickListener listener) {
        this.context = context;
        this.prescriptions = prescriptions;
        this.listener = listener;
    }

    @Override
    public PrescriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_prescription, parent, false);
        return new PrescriptionViewHolder(view);
    }

    /**
     * This method returns the list of {@link Prescription}s in the adapter
     */
    public List<Prescription> getPrescriptions() {
        return prescriptions;
    }

    @Override
    public void onBindViewHolder(final PrescriptionViewHolder holder, final int position) {
        final Prescription prescription = prescriptions.get(position);
        // The first row of each group shows its section header. This assumes current
        // prescriptions come before archived ones in the list.
        holder.bind(context, prescription, position == 0
                || prescriptions.get(position - 1).archived != prescription.archived);

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, prescription);
                }
            });
        }
    }

    /**
     * This method replaces all prescriptions in the adapter
     *
     * @param prescriptions a list of {@link Prescription}s to be displayed
     */
    public void setPrescriptions(List<Prescription> prescriptions) {
        // The adapter is not notified here.
        this.prescriptions = prescriptions;
    }

    @Override
    public int getItemCount() {
        return prescriptions.size();
    }

    /**
     * A view holder is used to access quickly to the subviews
     * of the main view of a list item
     */
    static class PrescriptionViewHolder extends RecyclerView.ViewHolder {

        private TextView headerView;
        private TextView nameView;
        private TextView infosView;
        private ImageView stateImageView;

        public PrescriptionViewHolder(View view) {
            super(view);
            headerView = view.findViewById(R.id.list_item_prescription_header_title);
            stateImageView = view.findViewById(R.id.list_item_prescription_state_image);
            nameView = view.findViewById(R.id.list_item_prescription_name);
            infosView = view.findViewById(R.id.list_item_prescription_infos);
        }

        /**
         * This method returns the state icon depending on the given status (archived or not)
         * and on the status code
         *
         * @param archived   whether the prescription is archived
         * @param statusCode the prescription's status code
         */
        private int getStateIcon(boolean archived, int statusCode) {
            // Archived prescriptions only have icons for codes 1 and 2; anything else returns 0,
            // which clears the image.
            if (archived) {
                if (statusCode == Prescription.STATUS_ACCEPTED)
                    return R.drawable.icon_archive;
                else if (statusCode == Prescription.STATUS_DENIED)
                    return R.drawable.icon_archive_denied;
            } else {
                if (statusCode == Prescription.STATUS_ACCEPTED)
                    return R.drawable.indicator_green;
                else if (statusCode == Prescription.STATUS_DENIED)
                    return R.drawable.indicator_red;
                else if (statusCode == Prescription.STATUS_PENDING)
                    return R.drawable.indicator_grey;
            }
            return 0;
        }

        /**
         * This method binds the {@link Prescription}s data to controls
         *
         * @param context         the current context
         * @param prescription    the associated prescription containing data
         * @param withSectionName whether or not to show time section title
         */
        void bind(Context context, Prescription prescription, boolean withSectionName) {
            if (withSectionName) {
                headerView.setVisibility(View.VISIBLE);
                headerView.setText(prescription.archived ?
                        R.string.archived : R.string.current
                );
            } else {
                headerView.setVisibility(View.GONE);
            }

            stateImageView.setImageResource(
                    getStateIcon(prescription.archived, prescription.statusCode)
            );

            // Throws if the prescription has no account.
            nameView.setText(prescription.account.firstName);

            // Builds text like "Sent <date> - <name>", with the name resolved from pharmacyName
            // through getNameByCip.
            String infos = context.getResources().getString(R.string.sent) + " " +
                    AppUtils.formatDateLocalized(context, AppUtils.parseDateTime(prescription.date)) + " - " +
                    AppUtils.getNameByCip(prescription.pharmacyName);

            infosView.setText(infos);
        }
    }
}
