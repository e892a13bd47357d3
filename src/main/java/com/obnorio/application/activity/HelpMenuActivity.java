/*
 * Builds the help menu with two tappable rows. The first opens an about page for the device
 * language in a browser, or shows a closeable text dialog when there is no network. The second
 * starts the tutorial screen. The base URL is read once from the application's API client when the
 * screen is created and is captured by the click listener.
 */
package com.obnorio.application.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.ApiClient;

import java.util.Locale;

/**
 * Défintions d'interructions liées à l'activité "HelpMenuActivity"
 * 
 */
public class HelpMenuActivity extends BaseActivity{

	private static final String TAG = HelpMenuActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_menu);

		/*
		 * Récuperer l'URL de base
		 */
		final ApiClient storage = ObnorioApplication.getInstance().getApiClient();
        // Read only once here; the about-row listener keeps this value, so a later change in the
        // client is not seen until the screen is created again.
        final String baseUrl = storage.getBaseUrl();

        // transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final LinearLayout aboutLayout = findViewById(R.id.layoutApropos);
        final LinearLayout tutorialLayout = findViewById(R.id.layoutTutorial);

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	/*
            	 * Si l'appareil n'est pas connecté
            	 */
            	if (!AppUtils.isNetworkAvailable(getApplicationContext()))
            	{
	                // Offline branch: shows the text from R.string.cgu in place of the web page.
	                AlertDialog.Builder builder = new AlertDialog.Builder(HelpMenuActivity.this);
	                builder.setMessage(R.string.cgu)
	                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(final DialogInterface dialog, final int id) {
	                        dialog.dismiss();
	                    }
	                });

	                // Not cancelable, so the close button is the only way to dismiss the dialog.
	                builder.setCancelable(false);
	                builder.show();
            	}
            	else
            	{
            		/*
            		 * Afficher la page web
            		 */
            		final Intent intent = new Intent(Intent.ACTION_VIEW);
        	    	// The query carries the language code of the default locale, so a French
        	    	// locale gives baseUrl + "/about.php?language=fr".
        	    	intent.setData(Uri.parse(baseUrl + "/about.php?language=" + Locale.getDefault().getLanguage()));
        	    	startActivity(intent);
            	}
            }
        });

        tutorialLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Class<?> cls;
				try {
					// The tutorial class is looked up by its full name at run time. If it cannot
					// be found, the error is logged and nothing opens.
					cls = Class.forName("com.obnorio.application.activity.ViewFlipperMainActivity");
		    		final Intent intent = new Intent(HelpMenuActivity.this, cls);
		    		startActivity(intent);
				} catch (final ClassNotFoundException e) {
					android.util.Log.e(TAG, e.getMessage(), e);
				}				
			}
        });

	}
}
