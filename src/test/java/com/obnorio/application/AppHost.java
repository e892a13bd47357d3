package com.obnorio.application;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnorio.backend.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the replacement backend, started once and reset for each test, and a wait
 * that lets the app's HTTP replies reach the main thread.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Backend backend() {
        try {
            Backend backend = Backend.start();
            backend.data.reset();
            backend.received.clear();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
