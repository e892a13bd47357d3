// Stand-in for Firebase's FirebaseMessagingService, written for this project: the service a push delivery hands messages and new tokens to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Push comes from a server this machine lacks: a delivery creates the service and calls
 * onMessageReceived or onNewToken on it.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
