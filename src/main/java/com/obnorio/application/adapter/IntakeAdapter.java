/*
 * Lists intakes in a list widget, each row showing the account's first name and the time text of
 * the intake's moment. Rows are recycled through a ViewHolder kept in the view tag, and setIntakes
 * swaps the list and notifies the widget.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnorio.application.R;
import com.obnorio.application.model.Intake;

import java.util.List;

public class IntakeAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    /**
     * Must not be null, because getCount reads its size directly.
     */
    private List<Intake> intakes;

    public IntakeAdapter(Context context, List<Intake> intakes)
    {
        this.inflater = LayoutInflater.from(context);
        this.intakes = intakes;
    }

    public Intake getIntake(int position)
    {
        return intakes.get(position);
    }

    public void setIntakes(List<Intake> intakes)
    {
        this.intakes = intakes;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id names a row slot rather than an intake.
        return position;
    }

    @Override
    public Object getItem(int position)
    {
        return getIntake(position);
    }

    @Override
    public int getCount()
    {
        return this.intakes.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        IntakeAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_intake_home, null);
            holder = new IntakeAdapter.ViewHolder();
            holder.nameView = convertView.findViewById(R.id.list_item_intake_home_name);
            holder.hourView = convertView.findViewById(R.id.list_item_intake_home_hour);
            convertView.setTag(holder);
        } else {
            holder = (IntakeAdapter.ViewHolder) convertView.getTag();
        }

        // Each intake needs a non-null account and moment, since both are dereferenced here; the
        // hour view shows moment.time as given, with no formatting.
        holder.nameView.setText(this.getIntake(position).account.firstName);
        holder.hourView.setText(this.getIntake(position).moment.time);

        return convertView;
    }

    static class ViewHolder
    {
        TextView nameView;

        TextView hourView;
    }
}
