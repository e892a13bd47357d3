/*
 * Drives the push-messaging service directly through its callbacks and reads what it posted from
 * the shadow NotificationManager. A message counts only if its data carries a "message" entry.
 * That text becomes the notification's content text, under the fixed title "Obnorio". A refreshed
 * token ends up readable through FcmToken.
 */
package com.obnorio.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obnorio.application.activity.HomeActivity;
import com.obnorio.application.util.FcmToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MPMFirebaseMessagingServiceTest {

    @Test
    public void aPushMessageShowsANotificationThatOpensHomeAndANewTokenIsKept() {
        MPMFirebaseMessagingService service = Robolectric.buildService(MPMFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        // This data map has no "message" key, so nothing is posted and the count stays at 0 before
        // the real message arrives.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "no message entry")));
        assertEquals(0, notifications.size());
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Your medicines are ready")));

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Obnorio", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your medicines are ready", shadowOf(notification).getContentText().toString());
        // The content intent can hold a stack of intents. The last saved one is the activity that
        // ends on top, so that is the one checked against HomeActivity.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());

        // onNewToken must store the token where FcmToken.getToken reads it back.
        service.onNewToken("token-2");
        assertEquals("token-2", FcmToken.getToken());
    }
}
