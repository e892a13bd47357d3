package com.obnorio.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnorio.application.model.Account;
import com.obnorio.application.util.FcmToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObnorioApplicationTest {

    @Test
    public void startUpOpensTheDatabaseTheApiTheTrackerAndHandsOnTheFirebaseToken() {
        ObnorioApplication application = ObnorioApplication.getInstance();

        assertTrue(Account.listAll().isEmpty());
        assertEquals("http://127.0.0.1:8089/api", application.getStorage().getBaseUrl());
        assertNotNull(application.getTracker());
        assertTrue(application.getSession().getLatitude() > 181);
        String token = RuntimeEnvironment.getApplication()
                .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertEquals(token, FcmToken.getToken());
    }
}
