/*
 * Runs the start-up screen. One second after creation it posts the device parameters to
 * "infomobile.php". If the answer has a display length and an image, it shows that image with a
 * fade-in for that many seconds, with an optional link on the image. Several paths reach
 * navigateNext: the close button, a missing or bad answer, a failed request, no network, the
 * per-answer timer and a five-second fallback. navigateNext starts the next screen at most once
 * because of navigationPending, so any later trigger does nothing.
 */
package com.obnorio.application.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.activity.account.AccountSelectionMWS;
import com.obnorio.application.model.Account;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;
import com.obnorio.application.util.ApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.List;

/**
 * L'activité associée à l'écran de démarrage.
 */
public class SplashScreenActivity extends Activity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Set to this in onCreate; navigateNext uses it to reach the application object.
     */
    private Activity activity;
    private final Handler handler = new Handler();
    /**
     * Set to true on a successful answer, which turns the five-second fallback into a no-op so the
     * answer's own length decides the timing.
     */
    private boolean dataLoaded = false;
    /**
     * True until navigateNext has launched the next screen; cleared afterwards so repeated
     * triggers launch nothing.
     */
    private boolean navigationPending = true;
    private AlphaAnimation fadeInAnimation;
    private ImageView logoView;
    private ApiClient storage;

    /**
     * @param seconds الثواني
     */
    private void scheduleNavigation(final int seconds) {
        final Runnable navigationTask = new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        };

        // Seconds are turned into milliseconds, so 3 gives a 3000 ms delay.
        handler.postDelayed(navigationTask, seconds * 1000);
    }

    /**
     * يحمل بيانات بداية النظام
     */
    private void loadSplashData() {
        final Runnable navigationTask = new Runnable() {
            @Override
            public void run() {
                // Fallback: leaves the screen only if no successful answer has arrived by then.
                if(!dataLoaded)
                    navigateNext();
            }
        };
        final AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                dataLoaded = true;

                try {
                    // If either key is missing, the image is skipped and the screen is left at
                    // once.
                    if(!response.has("length") || !response.has("image"))
                        navigateNext();

                    else {
                        // The length is read as a string and parsed. A non-numeric value throws,
                        // and the catch below turns that into an immediate navigateNext.
                        scheduleNavigation(Integer.valueOf(response.getString("length")));

                        UrlImageViewHelper.setUseBitmapScaling(true);
                        // The image is fetched from the given URL. The callback reveals the logo
                        // and runs the fade-in prepared in initViews.
                        UrlImageViewHelper.setUrlDrawable(logoView, response.getString("image"), new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView, Bitmap bitmap, String url, boolean loadedFromCache) {
                                logoView.setImageBitmap(bitmap);
                                logoView.setVisibility(View.VISIBLE);
                                logoView.startAnimation(fadeInAnimation);
                            }
                        });

                        // Optional link: tapping the logo opens it in a viewer, and any failure to
                        // parse or launch it is only logged.
                        if(response.has("url")) {
                            logoView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        final Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(response.getString("url")));
                                        startActivity(i);
                                    }

                                    catch(Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    }
                }

                catch(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    navigateNext();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request leaves the splash at once, before the base handler runs.
                navigateNext();
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        };

        Runnable dataLoadingTask = new Runnable() {
            @Override
            public void run() {
                // Without a network no request is sent and the screen is left at once.
                if(AppUtils.isNetworkAvailable(SplashScreenActivity.this))
                    storage.post("infomobile.php", AppUtils.buildRequestParams(SplashScreenActivity.this), responseHandler);

                else
                    navigateNext();
            }
        };

        // The request goes out after 1 s and the fallback checks at 5 s, so the server has about 4
        // s to answer before the splash moves on.
        handler.postDelayed(dataLoadingTask, 1000);
        handler.postDelayed(navigationTask, 1000 * 5);
    }

    /**
     * يبدأ عروض واجهة المستخدم وإنشائها
     */
    private void initViews() {
        logoView = findViewById(R.id.splash_screen_logo);

        fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setFillAfter(true);

        findViewById(R.id.bClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNext();
            }
        });
    }

    /**
     * يذهب إلى النشاط التابع
     */
    private void navigateNext()
    {
        if(navigationPending)
        {
            Intent intent;
            // With saved accounts, the last-activity marker is reset to -1 and syncing is cleared
            // before going to account selection. With no accounts, the home screen opens.
            List<Account> accounts = Account.listAll();

            if(!accounts.isEmpty())
            {
                ((ObnorioApplication)activity.getApplication()).setLastActivity(Long.valueOf(-1));
                ((ObnorioApplication)activity.getApplication()).setSyncing(false);
                intent = new Intent(SplashScreenActivity.this, AccountSelectionMWS.class);
            }

            else
                intent = new Intent(SplashScreenActivity.this, HomeActivity.class);

            startActivity(intent);
            finish();
            // Cleared after launching so that the remaining timers, button and callbacks cannot
            // start a second screen.
            navigationPending = false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Back does nothing, so the splash can only be left through navigateNext.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        storage = ObnorioApplication.getInstance().getApiClient();
        activity = this;
        initViews();
        // Must follow initViews and the storage assignment, since the response handler uses
        // logoView, fadeInAnimation and storage.
        loadSplashData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies a fade transition when the screen pauses; onResume does the same on return.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
