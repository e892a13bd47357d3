/*
 * Drives an address autocomplete list for PharmacyResogardesSearchActivity. From the typed text,
 * the filter decides which of the activity's controls are enabled and whether its progress
 * indicator shows, and each row splits its item into an address and a distance. performFiltering
 * runs off the main thread, so every activity call made there is posted to the main looper;
 * publishResults then refills the item list in place on the main thread. The context passed in
 * must be that activity, since the constructor casts it.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.pharmacy.PharmacyResogardesSearchActivity;
import com.obnorio.application.util.LocationProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SearchAutocompleteAdapter extends BaseAdapter implements Filterable
{
    private static final String TAG = SearchAutocompleteAdapter.class.getSimpleName();
    private final LayoutInflater inflater;
    /**
     * Shared with the caller: publishResults clears and refills this same list object, so the
     * caller's reference sees the new contents.
     */
    private ArrayList<String> items;
    private PharmacyResogardesSearchActivity activity;
    private LocationProvider location;
    /**
     * Read by getCachedJson and checked in performFiltering, where a matching key makes the filter
     * return empty results.
     */
    private HashMap<String, JSONObject> cache = new HashMap<>();

    public SearchAutocompleteAdapter(ArrayList<String> items, Context context)
    {
        this.items = items;
        this.activity = (PharmacyResogardesSearchActivity) context;
        this.activity.setProgressVisible(false);
        this.inflater = LayoutInflater.from(context);
        this.location = ObnorioApplication.getInstance().getLocation();
    }

    public String getItemAt(int position)
    {
        return items.get(position);
    }

    public JSONObject getCachedJson(String s)
    {
        return cache.get(s);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                FilterResults filterResults = new FilterResults();

                // Three or more characters show the progress indicator and enable the communes
                // control. Shorter or null input hides progress, disables communes, opening hours
                // and search, and returns empty results, so publishResults invalidates the list.
                // Example: "ab" disables the controls and "abc" enables them.
                if (constraint != null && constraint.length() > 2) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setProgressVisible(true);
                            activity.setCommunesEnabled(true);
                        }
                    });

                    // A cached constraint returns results with count 0, so publishResults
                    // invalidates the list instead of refilling it.
                    if (cache.containsKey(constraint)) return filterResults;

                    // Copy, since publishResults clears the item list before refilling it
                    ArrayList arrayList = new ArrayList(items);
                    // The values are the current items, not narrowed by the constraint, so this
                    // branch republishes the same rows.
                    filterResults.values = arrayList;
                    filterResults.count = arrayList.size();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setProgressVisible(false);
                            activity.setCommunesEnabled(false);
                            activity.setOpeningHoursEnabled(false);
                            activity.setSearchEnabled(false);
                        }
                    });
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Any exception raised while updating the activity or the list is logged rather
                // than thrown.
                try {
                    activity.setProgressVisible(false);

                    // Null results or a count of 0 leave the items as they are and only invalidate
                    // the data set.
                    if (results != null && results.count > 0) {
                        items.clear();
                        items.addAll((ArrayList<String>) results.values);
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Rows are recycled through the ViewHolder kept in the view tag; inflating with the parent and
     * attach set to false applies the parent's layout params without adding the row to it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_auto_complete, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.list_item_name_autocomplete);
            holder.distanceView = convertView.findViewById(R.id.list_item_name_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All comma-separated parts but the last form the address, the last one is the distance
        String[] data = getItemAt(position).split(",");
        String address = data[0];

        // Example: "A,B,C" gives the address "A, B" and the distance "C". An item with no comma,
        // such as "A", skips the loop and shows "A" as both the address and the distance.
        for (int i = 1; i < data.length - 1; i++) {
            address += ", " + data[i];
        }

        holder.nameView.setText(address);
        holder.distanceView.setText(data[data.length - 1]);

        return convertView;
    }

    public class ViewHolder
    {
        TextView nameView, distanceView;
    }
}
