/*
 * Caches the FCM token in one static field, which stays null until a first valid set. A null or
 * empty value is rejected, and the previous token is kept.
 */
package com.obnorio.application.util;

import android.util.Log;

public class FcmToken {
    private final static String TAG = FcmToken.class.getSimpleName();
    private static String token;

    public static String getToken() {
        return token;
    }

    public static void setToken(String refreshedToken) {

        if(refreshedToken != null && !refreshedToken.isEmpty()) {

            // Assigns and logs only when the value changes.
            if(!refreshedToken.equals(token)) {
                token = refreshedToken;
                Log.i(TAG, "New value for FCM token");
            }
        } else {
            Log.e(TAG, "Error when updating token, new token is null or empty");

        }
    }
}
