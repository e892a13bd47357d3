package com.obnorio.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.R;
import com.obnorio.application.model.Invoice;

import java.util.List;

/**
 * Custom adapter used to display a list of {@link Invoice}s.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

    private ItemClickListener listener;

    private List<Invoice> invoices;
    private Context context;

    public InvoiceAdapter(Context context, List<Invoice> invoices, ItemClickListener listener) {
        this.context = context;
        this.invoices = invoices;
        this.listener = listener;
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_invoice, parent, false);
        return new InvoiceViewHolder(view);
    }

    /**
     * This method returns the list of {@link Invoice}s in the adapter
     */
    public List<Invoice> getInvoices() {
        return invoices;
    }

    /**
     * The position is captured when the row is bound, so a click passes the position held at that
     * time.
     */
    @Override
    public void onBindViewHolder(final InvoiceViewHolder holder, final int position) {
        Invoice invoice = invoices.get(position);
        holder.bind(context, invoice);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, invoice);
            }
        });
    }

    /**
     * This method replaces all invoices in the adapter
     *
     * @param invoices a list of {@link Invoice}s to be displayed
     */
    public void setInvoices(List<Invoice> invoices) {
        // The adapter is not notified here; the caller has to refresh the list.
        this.invoices = invoices;
    }

    @Override
    public int getItemCount() {
        return invoices.size();
    }

    /**
     * A view holder is used to access quickly to the subviews
     * of the main view of a list item
     */
    static class InvoiceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView dateView;
        private TextView prescriberView;
        private TextView notificationView;

        public InvoiceViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.list_item_invoice_name);
            dateView = view.findViewById(R.id.list_item_invoice_date);
            prescriberView = view.findViewById(R.id.list_item_invoice_presciber);
            notificationView = view.findViewById(R.id.ssp_notifications);
        }

        /**
         * This method binds the models's data to controls
         *
         * @param context the current context
         * @param invoice the associated invoice containing data
         */
        public void bind(Context context, Invoice invoice) {
            nameView.setText(invoice.pharmacyName);
            // The invoice_date string must have a format placeholder for the formatted date.
            dateView.setText(String.format(context.getResources().getString(R.string.invoice_date), invoice.getFormattedDate(context)));
            prescriberView.setText(invoice.prescriber);
            // The notification view is shown only for renewals and hidden otherwise, because
            // holders are reused.
            if (invoice.isRenewal())
                notificationView.setVisibility(View.VISIBLE);
            else
                notificationView.setVisibility(View.GONE);
        }

    }

}
