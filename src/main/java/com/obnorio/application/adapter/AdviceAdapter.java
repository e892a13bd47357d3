/*
 * Binds Advice items into RecyclerView rows that show a group header, a state icon, the account's
 * first name and a "sent" line with the date and pharmacy name. All rows are inflated from one
 * layout. onBindViewHolder compares each item with the previous one to decide whether the header
 * is visible, and attaches the optional click listener.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnorio.application.R;
import com.obnorio.application.model.Advice;
import com.obnorio.application.util.AppUtils;

import java.util.List;

/**
 * Shows advices with a "current" or "archived" header above the first item of each group; the list
 * must be ordered so each group is contiguous.
 */
public class AdviceAdapter extends RecyclerView.Adapter<AdviceAdapter.ViewHolder>
{
    private final Context context;
    /**
     * May be null, in which case rows get no click handler.
     */
    private final ItemClickListener listener;
    private List<Advice> advices;

    public AdviceAdapter(Context context, List<Advice> advices, ItemClickListener listener)
    {
        this.context = context;
        this.advices = advices;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_advice, parent, false);
        return new ViewHolder(itemView);
    }

    public List<Advice> getAdvices()
    {
        return advices;
    }

    @Override
    public int getItemCount()
    {
        return advices.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        final Advice advice = advices.get(position);

        // Only the first advice of each group (current / archived) shows its header
        holder.bind(context, advice, position == 0 || advices.get(position - 1).archived != advice.archived);

        // The listener receives the position and Advice captured at bind time. A recycled holder
        // gets a new listener on each bind, which replaces the old one.
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position, advice);
                }
            });
        }
    }

    /**
     * Only swaps the list reference and makes no notify call, so the caller has to notify the
     * adapter for the RecyclerView to redraw.
     */
    public void setAdvices(List<Advice> advices)
    {
        this.advices = advices;
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView headerView, nameView, infosView;
        private ImageView stateImage;

        public ViewHolder(View view)
        {
            super(view);

            this.headerView = view.findViewById(R.id.list_item_advice_header_title);
            this.stateImage = view.findViewById(R.id.list_item_advice_state_image);
            this.nameView = view.findViewById(R.id.list_item_advice_name);
            this.infosView = view.findViewById(R.id.list_item_advice_infos);
        }

        /**
         * Maps the archived flag and the state code to a drawable. Archived: 1 gives icon_archive
         * and 2 gives icon_archive_denied. Current: 1 gives green, 2 gives red and 3 gives grey.
         * Any other pair, such as archived with state 3, returns 0, which bind passes straight to
         * setImageResource.
         */
        private int getStateIconRes(boolean archived, int state)
        {
            int resId = 0;

            if (archived) {
                if (state == 1) {
                    resId = R.drawable.icon_archive;
                } else if (state == 2) {
                    resId = R.drawable.icon_archive_denied;
                }
            } else {
                if (state == 1) {
                    resId = R.drawable.indicator_green;
                } else if (state == 2) {
                    resId = R.drawable.indicator_red;
                } else if (state == 3) {
                    resId = R.drawable.indicator_grey;
                }
            }

            return resId;
        }

        public void bind(Context context, Advice advice, boolean isFirst)
        {
            // The else branch hides the header explicitly because a recycled holder keeps the
            // visibility set by its previous bind.
            if (isFirst) {
                headerView.setVisibility(View.VISIBLE);
                headerView.setText(advice.archived ? R.string.archived : R.string.current);
            } else {
                headerView.setVisibility(View.GONE);
            }

            stateImage.setImageResource(getStateIconRes(advice.archived, advice.statusCode));
            // advice.account must be non-null, or this line throws.
            nameView.setText(advice.account.firstName);
            // The text is the "sent" string, a space, the date formatted with its weekday, " - ",
            // and then the name that AppUtils.getNameByCip returns for pharmacyName.
            infosView.setText(context.getResources().getString(R.string.sent) + " " + AppUtils.formatDateWithWeekday(context, advice.date) + " - " + AppUtils.getNameByCip(advice.pharmacyName));
        }
    }
}
