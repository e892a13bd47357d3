package com.obnorio.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.util.FcmToken;

/**
 * Shows incoming messages that carry a "message" data entry as a notification that opens
 * HomeActivity, then vibrates the device.
 */
public class MPMFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = MPMFirebaseMessagingService.class.getSimpleName();

    private void showNotification(String message)
    {
        // Notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(message);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, HomeActivity.class);

        // The stack builder object will contain an artificial back stack for
        // the started Activity.
        // This ensures that navigating backward from the Activity leads out
        // of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(HomeActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and each new one overwrites the extras of the previous.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // A random id in 0..999999999 keeps earlier notifications visible instead of replacing
        // them; two ids can still collide.
        mNotificationManager.notify( (int) (Math.random() * 1000000000), notification);

        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate twice for 200 milliseconds
        v.vibrate(new long[]{0,200,50,200}, -1);
    }

    /**
     * Messages without a "message" key are logged and otherwise dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "Message : " + remoteMessage.toString());

        // Check if message contains a data payload.
        if (remoteMessage.getData().containsKey("message")) {
            String message = remoteMessage.getData().get("message");
            showNotification(message);
        }
    }

    @Override
    public void onNewToken(String refreshedToken)
    {
        // Stores the token locally only; nothing here sends it to a server.
        FcmToken.setToken(refreshedToken);
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }
}
