package com.obnorio.application.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.obnorio.application.R;
import com.obnorio.application.broadcast.AlarmManagerBroadcastReceiver;
import com.obnorio.application.model.Account;
import com.obnorio.application.model.Intake;
import com.obnorio.application.model.Moment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps at most one pending alarm per account.
 */
public class AlarmScheduler {
    /**
     * Always cancels first so a disabled account or changed schedule leaves no stale alarm.
     */
    public static void scheduleAlarms(Context context, Account account) {
        cancelAlarm(context, account);
        if (account.alarmIsActivated) {
            setAlarm(context, account);
        }
    }

    public static void setAlarm(Context context, Account account) {

        String time = (new SimpleDateFormat("HH:mm")).format(Calendar.getInstance().getTime());
        String date = (new SimpleDateFormat(ApiConstants.DATE_FORMAT)).format(Calendar.getInstance().getTime());

        // Picks the earliest intake to come: on a later date at any moment, or today at a moment
        // later than now; date and moment time are compared as text, so the formats "yyyy/MM/dd"
        // and "HH:mm" must sort correctly.
        Intake intakeForAlarm = new Select().from(Intake.class).join(Moment.class)
                .on("Intakes.Moment = Moments.Id")
                .where("(Intakes.Date > ? OR (Intakes.Date = ? AND Moments.Time > ?)) AND Intakes.Account = ? ",
                        date, date, time, account.getId())
                .orderBy("Date ASC, Time ASC")
                .executeSingle();

        if (intakeForAlarm == null) {
            // no upcoming intake for this account, don't register an alarm
            return;
        }

        // get a Calendar object with current time
        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Request code 10000 + account id, e.g. account 7 gives 10007; cancelAlarm must build the
        // same code and intent.
        int notificationId = ApiConstants.NOTIFICATION_ID_OFFSET + Math.round(account.getId());
        intent.putExtra("message",
                String.format(context.getResources().getString(R.string.alarm_message), account.firstName));
        intent.putExtra("account_id", account.getId());
        intent.putExtra("notification_id", notificationId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Start at midnight of the intake day and add the moment's "HH:mm", e.g. "08:30" adds 8 h
        // and 30 min.
        cal.setTime(AppUtils.parseDay(intakeForAlarm.date));
        cal.add(Calendar.HOUR_OF_DAY, Integer.valueOf(intakeForAlarm.moment.time.substring(0, 2)));
        cal.add(Calendar.MINUTE, Integer.valueOf(intakeForAlarm.moment.time.substring(3, 5)));
        cal.add(Calendar.SECOND, 0);

        // fire the broadcast
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Matches the PendingIntent from setAlarm by request code and intent target; extras do not
     * matter for the match.
     */
    public static void cancelAlarm(Context context, Account account) {
        // Cancel the pending alarm of this account
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);

        int notificationId = ApiConstants.NOTIFICATION_ID_OFFSET + Math.round(account.getId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }
}
