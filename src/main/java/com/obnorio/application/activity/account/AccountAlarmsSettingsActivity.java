/*
 * Lets the user edit an account's alarm settings: an on/off toggle and six daily moment times.
 * onCreate loads one Account from the "id" extra, binds the views and fills the time labels. Every
 * later handler reads and changes that single shared account field. Clicking the checkbox flips
 * and saves the flag, then reschedules alarms. Picking a time goes through TimePickerFragment,
 * which stores the new HH:mm on the moment, reschedules alarms, posts the moment to the server
 * through syncMoment, then redraws the labels; a successful server reply imports intakes and
 * reschedules once more.
 */
package com.obnorio.application.activity.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Association;
import com.obnorio.application.model.Moment;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.util.AlarmScheduler;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountAlarmsSettingsActivity extends BaseActivity {
    private static final String TAG=AccountAlarmsSettingsActivity.class.getSimpleName();

    /**
     * One time label per moment slot. initViews binds them, and refreshTimes rewrites them at
     * start-up and after each change.
     */
    private TextView moment1Time;
    private TextView moment2Time;
    private TextView moment3Time;
    private TextView moment4Time;
    private TextView moment5Time;
    private TextView moment6Time;
    /**
     * Loaded once in onCreate. TimePickerFragment reaches it through its host activity, so moments
     * changed there are the same objects shown here.
     */
    private Account account;
    private ApiClient apiClient;

    private void loadAccount() {
        // Without an "id" extra the activity finishes; the query may also return null when no row
        // matches, and initViews and refreshTimes read account right after.
        if (getIntent().hasExtra("id")) {
            account = new Select()
                    .from(Account.class)
                    .where("Id = ?", getIntent().getLongExtra("id", 0))
                    .executeSingle();
        } else {
            finish();
        }
    }

    /**
     * Sends one moment's id and HH:mm time together with the account's PIN and uid. The request
     * goes over an SSL socket factory built from the account's key pair. If building the factory
     * or posting throws, the error is only logged and the request is not retried.
     */
    private void syncMoment(Moment moment) {
        RequestParams params = AppUtils.buildRequestParams(this);
        params.put("moment_id", moment.momentId);
        params.put("time", moment.time);
        params.put("code_pin", account.codePin);
        params.put("uid", account.uid);

        // An empty id string leaves the associations parameter out of the request altogether.
        String ids = account.getAssociationIds();

        if (ids.length() > 0) {
            params.put("associations", ids);
        }

        // Only onSuccess is overridden. The reply's intakes are imported first, and only then are
        // alarms rescheduled for the account.
        AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Association.importIntakes(response);
                AlarmScheduler.scheduleAlarms(AccountAlarmsSettingsActivity.this, account);
            }
        };

        try {
            apiClient.postWithFactory("mpm/v3/moment", params, responseHandler, AppUtils.createSslSocketFactory(account.publicKey, account.privateKey));
        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * Copies each moment's stored time string into its label as is, with no reformatting.
     */
    private void refreshTimes() {
        moment1Time.setText(account.moment1.time);
        moment2Time.setText(account.moment2.time);
        moment3Time.setText(account.moment3.time);
        moment4Time.setText(account.moment4.time);
        moment5Time.setText(account.moment5.time);
        moment6Time.setText(account.moment6.time);
    }


    /**
     * Every moment row opens a TimePickerFragment for its own moment, and all six use the same
     * "timePicker" tag. Requires account to be loaded, because the toggle image is read from it
     * right away.
     */
    private void initViews() {

        final ImageView checkbox = this.findViewById(R.id.account_alarm_settings_checkbox);
        final LinearLayout moment1 = this.findViewById(R.id.account_alarm_settings_moment_1);
        final LinearLayout moment2 = this.findViewById(R.id.account_alarm_settings_moment_2);
        final LinearLayout moment3 = this.findViewById(R.id.account_alarm_settings_moment_3);
        final LinearLayout moment4 = this.findViewById(R.id.account_alarm_settings_moment_4);
        final LinearLayout moment5 = this.findViewById(R.id.account_alarm_settings_moment_5);
        final LinearLayout moment6 = this.findViewById(R.id.account_alarm_settings_moment_6);

        final TextView moment1Label = this.findViewById(R.id.account_alarm_settings_moment_1_label);
        final TextView moment2Label = this.findViewById(R.id.account_alarm_settings_moment_2_label);
        final TextView moment3Label = this.findViewById(R.id.account_alarm_settings_moment_3_label);
        final TextView moment4Label = this.findViewById(R.id.account_alarm_settings_moment_4_label);
        final TextView moment5Label = this.findViewById(R.id.account_alarm_settings_moment_5_label);
        final TextView moment6Label = this.findViewById(R.id.account_alarm_settings_moment_6_label);

        moment1Time = this.findViewById(R.id.account_alarm_settings_moment_1_time);
        moment2Time = this.findViewById(R.id.account_alarm_settings_moment_2_time);
        moment3Time = this.findViewById(R.id.account_alarm_settings_moment_3_time);
        moment4Time = this.findViewById(R.id.account_alarm_settings_moment_4_time);
        moment5Time = this.findViewById(R.id.account_alarm_settings_moment_5_time);
        moment6Time = this.findViewById(R.id.account_alarm_settings_moment_6_time);

        // The toggle image mirrors alarmIsActivated, both here and again after each click.
        checkbox.setImageResource(account.alarmIsActivated ? R.drawable.checkbox_tick : R.drawable.checkbox_emtpy);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps run in this order: flip the flag, update the image, save, then reschedule.
                // This way the scheduler receives the account with the new value already stored.
                account.alarmIsActivated = !account.alarmIsActivated;
                checkbox.setImageResource(account.alarmIsActivated ? R.drawable.checkbox_tick : R.drawable.checkbox_emtpy);
                account.save();

                AlarmScheduler.scheduleAlarms(AccountAlarmsSettingsActivity.this, account);
            }
        });

        // The labels are fixed strings in slot order: moment1 is morning through moment6 night.
        moment1Label.setText(getApplicationContext().getResources().getString(R.string.morning));
        moment2Label.setText(getApplicationContext().getResources().getString(R.string.matinee));
        moment3Label.setText(getApplicationContext().getResources().getString(R.string.lunch));
        moment4Label.setText(getApplicationContext().getResources().getString(R.string.afternoon));
        moment5Label.setText(getApplicationContext().getResources().getString(R.string.evening));
        moment6Label.setText(getApplicationContext().getResources().getString(R.string.night));

        moment1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerFragment(account.moment1).show(AccountAlarmsSettingsActivity.this.getSupportFragmentManager(), "timePicker");
            }
        });

        moment2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerFragment(account.moment2).show(AccountAlarmsSettingsActivity.this.getSupportFragmentManager(), "timePicker");
            }
        });

        moment3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerFragment(account.moment3).show(AccountAlarmsSettingsActivity.this.getSupportFragmentManager(), "timePicker");
            }
        });

        moment4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerFragment(account.moment4).show(AccountAlarmsSettingsActivity.this.getSupportFragmentManager(), "timePicker");
            }
        });

        moment5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerFragment(account.moment5).show(AccountAlarmsSettingsActivity.this.getSupportFragmentManager(), "timePicker");
            }
        });

        moment6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerFragment(account.moment6).show(AccountAlarmsSettingsActivity.this.getSupportFragmentManager(), "timePicker");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_alarms_settings);

        getSupportActionBar().setTitle(R.string.alarms_settings_title);
        apiClient = ObnorioApplication.getInstance().getApiClient();

        // Order matters: account must be loaded before initViews reads alarmIsActivated and before
        // refreshTimes reads the moments.
        loadAccount();
        initViews();
        refreshTimes();
    }

    /**
     * Fragment with a constructor argument: it holds the moment, and reaches the screen through
     * its activity. Its arguments keep the moment's id, so that the fragment the framework makes
     * again (after a rotation) takes the same moment from the screen's account.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        /**
         * Set directly by the one-argument constructor. It is null in a fragment the framework
         * recreates through the empty constructor, until onCreateDialog looks it up again.
         */
        private Moment moment;

        /**
         * Needed for recreation by the framework. It leaves moment null.
         */
        public TimePickerFragment() {
        }

        public TimePickerFragment(Moment moment) {
            super();
            this.moment=moment;
            Bundle arguments = new Bundle();
            arguments.putInt("moment_id", moment.momentId);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // This path requires the host to be an AccountAlarmsSettingsActivity with a loaded
            // account. Otherwise the cast or the findMoment call throws here.
            if (this.moment == null) {
                this.moment = ((AccountAlarmsSettingsActivity) getActivity()).account.findMoment(getArguments().getInt("moment_id"));
            }
            // Use the moment's stored time (HH:mm) as the default values for the picker
            final String timeVal=this.moment.time;
            // The fixed offsets expect a zero-padded "HH:mm" string: "07:30" gives hour 7 and
            // minutes 30. A shorter string makes substring throw, and non-digits make valueOf
            // throw.
            int hour = Integer.valueOf(timeVal.substring(0,2));
            int minutes= Integer.valueOf(timeVal.substring(3,5));

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minutes,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Pads both parts to two digits so the stored value keeps the shape onCreateDialog
            // parses. For example, hour 7 and minute 5 become "07:05", while 14 and 30 stay
            // "14:30".
            String hour=(hourOfDay<10?"0":"")+hourOfDay;
            String min=(minute<10?"0":"")+minute;
            this.moment.time=hour+":"+min;
            // The moment is saved and its time applied to reminders before rescheduling, so the
            // scheduler sees the new time. The server sync comes after, and the labels are
            // refreshed last.
            this.moment.save();
            this.moment.applyTimeToReminders();

            // Assumes the fragment is still attached. getActivity returns null once it is
            // detached, and the calls below would then fail.
            AccountAlarmsSettingsActivity activity = (AccountAlarmsSettingsActivity) getActivity();
            AlarmScheduler.scheduleAlarms(activity, activity.account);
            activity.syncMoment(moment);

            activity.refreshTimes();
        }
    }
}
