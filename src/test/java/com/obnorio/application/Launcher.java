package com.obnorio.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.obnorio.application.model.Account;
import com.obnorio.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of a start (README: `mvn -q test -Dtest=Launcher`): starts the replacement
 * backend, opens the launcher activity that the manifest names, lets the splash finish, then opens
 * the screen it goes to, prints its name and saves a picture of it to target/screen.png.
 * With -DwithAccount=true an account is stored first (each run starts on an empty device), so the splash goes on to the account selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Backend.start();
        if (Boolean.getBoolean("withAccount")) {
            new Account().save();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ImageView logo = splash.findViewById(R.id.splash_screen_logo);
        AppHost.waitFor(() -> logo.getVisibility() == View.VISIBLE || shadowOf(splash).peekNextStartedActivity() != null);
        if (logo.getDrawable() != null) {
            System.out.println("Splash shows the server's image: " + logo.getDrawable().getIntrinsicWidth()
                    + "x" + logo.getDrawable().getIntrinsicHeight());
        }
        AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Screen after the splash: " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
