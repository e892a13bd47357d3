/*
 * Feeds a ListView with intake rows held as string maps and lets the user toggle whether each
 * intake was taken. getView reuses row views through a holder kept in the view tag, fills them
 * with bind and direct setters, and attaches a checkbox listener. On a click, the listener loads
 * the stored Intake by "intake_id" and flips its taken flag. It mirrors the flag into the row map,
 * marks the intake unsent and, when a network is available, posts the change; the success callback
 * then marks it sent and saves it again. setIntakes swaps the backing list and refreshes the view.
 */
package com.obnorio.application.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.ApiConstants;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.piwik.sdk.extra.TrackHelper;

/**
 * Custom adapter used to display a list of intakes.
 */
public class IntakeCalendarAdapter extends BaseAdapter {

    /**
     * Log tag used when posting the intake change throws.
     */
    private final static String tag = IntakeCalendarAdapter.class.getSimpleName();

    /**
     * Category, name and action of the analytics event, which is sent only from the success
     * callback of the post.
     */
    private final static String analyticsCategory = "validation_de_prise";
    private final static String analyticsName = "Validation";
    private final static String analyticsAction = "validation_de_prise";

    private final LayoutInflater inflater;

    /**
     * One map per row, keyed by strings such as "product", "intake_taken", "intake_id" and
     * "futures_intakes"; the list is held by reference, not copied.
     */
    private List<Map<String, String>> intakes;
    private final Context context;

    /**
     * Assigned in getView rather than the constructor, so the click listeners use whichever client
     * was fetched on the latest getView call.
     */
    private ApiClient apiClient;

    public IntakeCalendarAdapter(Context context, List<Map<String, String>> intakes) {
        this.context = context;

        this.inflater = LayoutInflater.from(context);
        this.intakes = intakes;
    }

    public Map<String, String> getIntake(int position) {
        return intakes.get(position);
    }

    /**
     * This method replaces all intakes in the list adapter
     *
     * @param intakes a list of intakes to be displayed
     */
    public void setIntakes(List<Map<String, String>> intakes) {
        this.intakes = intakes;
        // Without this call the ListView keeps using the old count and rows until something else
        // triggers a redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return intakes.size();
    }

    @Override
    public Object getItem(int position) {
        return getIntake(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable once setIntakes changes the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        apiClient = ObnorioApplication.getInstance().getApiClient();

        final IntakeViewHolder viewHolder;

        final Map<String, String> intake = getIntake(position);

        // A fresh row is inflated only when there is no recycled view; the holder is stored in the
        // tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_intake, null);
            viewHolder = new IntakeViewHolder();
            viewHolder.dateView = convertView.findViewById(R.id.list_item_intake_header_date);
            viewHolder.checkView = convertView.findViewById(R.id.list_item_intake_check);
            viewHolder.titleView = convertView.findViewById(R.id.list_item_intake_header_title);
            viewHolder.nameView = convertView.findViewById(R.id.list_item_intake_name);
            viewHolder.administrationView = convertView.findViewById(R.id.list_item_intake_administration);
            viewHolder.commentView = convertView.findViewById(R.id.list_item_intake_comment);
            viewHolder.quantityView = convertView.findViewById(R.id.list_item_intake_quantity);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (IntakeViewHolder) convertView.getTag();
        }

        // Only the first row can show the date banner, and only if its map has a "date" key; every
        // other row hides it because a recycled view may still show it.
        if (position == 0 && getIntake(position).containsKey("date")) {
            viewHolder.dateView.setVisibility(View.VISIBLE);
            viewHolder.dateView.setText(getIntake(position).get("date"));

        } else {
            viewHolder.dateView.setVisibility(View.GONE);
        }

        viewHolder.bind(context, intake);

        viewHolder.nameView.setText(intake.get("product"));

        // "administration" is a 1-based index into ADM_ICONS, so "2" picks ADM_ICONS[1]. A missing
        // or non-numeric value, or an index outside the array such as "0", lands in the catch and
        // uses the first icon.
        try {
            viewHolder.administrationView.setImageResource(
                    ApiConstants.ADM_ICONS[Integer.parseInt(intake.get("administration")) - 1]

            );
        } catch (Exception e) {
            viewHolder.administrationView.setImageResource(
                    ApiConstants.ADM_ICONS[0]
            );
        }

        viewHolder.commentView.setText(getIntake(position).get("comment"));
        viewHolder.quantityView.setText(getIntake(position).get("quantity"));

        // "1" shows a ticked box and any other value an empty one; the map must contain
        // "intake_taken", or equals is called on null.
        if (intake.get("intake_taken").equals("1"))
            viewHolder.checkView.setImageResource(R.drawable.checkbox_tick);
        else
            viewHolder.checkView.setImageResource(R.drawable.checkbox_emtpy);

        // The listener is replaced on every getView so that it captures this row's position and
        // map rather than those of the row the view was recycled from.
        viewHolder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows flagged as future intakes ignore clicks.
                if (!intake.containsKey("futures_intakes")) {

                    // Loads the stored intake by the local id held as a string in the map; this
                    // local variable shadows the row map from here on.
                    final com.obnorio.application.model.Intake intake = com.obnorio.application.model.Intake.load(com.obnorio.application.model.Intake.class, Long.parseLong(getIntake(position).get("intake_id")));
                    if (intake != null) {

                        if (intake.taken) {
                            intake.taken = false;
                            ((ImageView) v).setImageResource(R.drawable.checkbox_emtpy);
                        } else {
                            intake.taken = true;
                            ((ImageView) v).setImageResource(R.drawable.checkbox_tick);
                        }
                        // Writing the new state back into the map keeps a later redraw of this row
                        // showing the toggled checkbox.
                        getIntake(position).put("intake_taken", intake.taken ? "1" : "0");
                        // Cleared before any request, so the intake stays unsent when there is no
                        // network or the post fails.
                        intake.sentToServer = false;

                        Long accountId = ObnorioApplication.getInstance().getLastActivity();
                        Account account = new Select().from(Account.class).where("id = ?", accountId).executeSingle();

                        // The server needs its own intake id, the new state, and the account's
                        // code_pin and uid, taken from the account stored under the last activity
                        // id.
                        RequestParams params = AppUtils.buildRequestParams(context);
                        params.put("intake_id", getIntake(position).get("intake_id_server"));
                        params.put("taken", (intake.taken ? "1" : "0"));
                        params.put("code_pin", account.codePin);
                        params.put("uid", account.uid);

                        AsyncJsonResponseHandler jsonHandler = new AsyncJsonResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                TrackHelper.track().event(analyticsCategory, analyticsName)
                                        .name(analyticsAction).with(ObnorioApplication.getInstance().getTracker());

                                // This runs after intake.save() below, so the flag is saved again.
                                intake.sentToServer = true;
                                intake.save();
                            }

                        };

                        // Without a network no request is made, yet the local save below still
                        // records the toggle.
                        if (AppUtils.isNetworkAvailable(context)) {
                            try {

                                // The request uses a socket factory built from the account's key
                                // pair; any exception from building it or posting is logged and
                                // swallowed.
                                apiClient.postWithFactory(
                                        "mpm/v3/intake",
                                        params,
                                        jsonHandler,
                                        AppUtils.createSslSocketFactory(
                                                account.publicKey,
                                                account.privateKey
                                        )
                                );

                            } catch (Exception e) {
                                Log.e(tag, e.getMessage(), e);
                            }
                        }

                        // Runs whether or not a request was sent, persisting the toggled flag with
                        // sentToServer false.
                        intake.save();

                    }
                }
            }
        });

        return convertView;
    }

    /**
     * A view holder is used to access quickly to the subviews
     * of the main view of a list item
     */
    static class IntakeViewHolder {

        TextView dateView;
        TextView titleView;
        TextView nameView;
        ImageView administrationView;
        TextView commentView;
        TextView quantityView;
        ImageView checkView;

        /**
         * This method helps to bind the information to the views depending on
         * the intake passed in parameter
         *
         * @param intake the intake used to retrieve info and fill it in the views
         */
        void bind(Context context, Map<String, String> intake) {

            // Every map needs a "type" entry; only "header" rows show the type label as a title.
            if (intake.get("type").equals("header")) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(intake.get("type_label"));
            } else {
                titleView.setVisibility(View.GONE);
            }

            //To set text color white for header or grey for futures intakes
            if (intake.containsKey("futures_intakes")) {
                // Future intakes are drawn entirely in grey, matching the click listener, which
                // ignores them.
                titleView.setTextColor(context.getResources().getColor(R.color.text_color_grey));
                nameView.setTextColor(context.getResources().getColor(R.color.text_color_grey));
                commentView.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            } else {
                // Current intakes use white titles, the default name colour and pink comments.
                titleView.setTextColor(context.getResources().getColor(R.color.text_color_white));
                nameView.setTextColor(context.getResources().getColor(R.color.text_color));
                commentView.setTextColor(context.getResources().getColor(R.color.text_color_pink));
            }

        }

    }

}
