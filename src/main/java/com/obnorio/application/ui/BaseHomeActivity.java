/*
 * Base activity with the same lifecycle handling as BaseActivity. Pausing starts the application's
 * inactivity timer, resuming stops it, and the home button goes back to HomeActivity with the
 * activities above it cleared. Unlike BaseActivity, onCreate uses the action bar directly, so a
 * subclass needs a theme that provides one.
 */
package com.obnorio.application.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.HomeActivity;

public class BaseHomeActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onPause, so the check in onStart stops the timer only on the
     * first start after creation.
     */
    private boolean resumeOnStart = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No null check is made here, unlike in BaseActivity.
        getSupportActionBar().setHomeButtonEnabled(true);
        resumeOnStart = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.animation_fade_in,
                R.anim.animation_fade_out);

        ((ObnorioApplication) getApplication()).startInactivityTimer();
        resumeOnStart = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.animation_fade_in,
                R.anim.animation_fade_out);

        ((ObnorioApplication) getApplication()).stopInactivityTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (resumeOnStart) {
            ((ObnorioApplication) getApplication()).stopInactivityTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
