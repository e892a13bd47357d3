/*
 * Turns an intake alarm into a notification and chains the next alarm: onReceive posts a reminder
 * with the intent's "message" text under its "notification_id", whose tap opens HomeActivity, then
 * reloads the account named by "account_id" and has AlarmScheduler schedule that account's alarms
 * again.
 */
package com.obnorio.application.broadcast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.model.Account;
import com.obnorio.application.util.AlarmScheduler;

/**
 * Receives the intake alarm that AlarmScheduler set: shows the reminder with the text and id the
 * alarm carries, opening Home, then sets the account's next alarm.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing notification_id falls back to 0, so such alarms replace one another's
        // notification; auto-cancel removes it once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), 0))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(intent.getIntExtra("notification_id", 0), builder.build());

        // A missing account_id gives -1, which matches no row, so no further alarm is scheduled.
        Account account = Account.load(Account.class, intent.getLongExtra("account_id", -1));
        if (account != null) {
            AlarmScheduler.scheduleAlarms(context, account);
        }
    }
}
