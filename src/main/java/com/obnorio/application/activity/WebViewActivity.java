package com.obnorio.application.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnorio.application.R;
import com.obnorio.application.ui.BaseActivity;

/**
 * Activité affichant une page web.
 * 
 * 
 */
public class WebViewActivity extends BaseActivity {

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// titre de la page
		this.setTitle(this.getIntent().getIntExtra("title",0));
		WebView webview = this.findViewById(R.id.webview_webview);
		// active javascript
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// permettre la navigation sur d'autres pages
		webview.setWebViewClient(new WebViewClient(){
			@Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url)  {  
				view.loadUrl(url);  
		        return true;  
		    }
		});
		// charge l'URL de la page web
		webview.loadUrl(this.getIntent().getStringExtra("url"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setupWebView();
	}

}
