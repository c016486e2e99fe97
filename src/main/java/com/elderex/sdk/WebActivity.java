/*
 * Opens the web page named by the launching intent in a full-screen WebView with JavaScript
 * enabled. Loading progress is shown on the title bar, and a short toast reports load errors.
 */
package com.elderex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebActivity extends Activity
{
	/**
	 * Stays an empty string if the activity has no intent. It becomes null if the intent has no
	 * "webpage" extra.
	 */
	private String pageUrl = "";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null)
		{
			pageUrl = intent.getStringExtra("webpage");
		}
		WebView webView = new WebView(this);
		final Activity activity = this;
		
		// Window features must be requested before setContentView below, or Android rejects the
		// request.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(webView);
		  
		//Enable javascript
		webView.getSettings().setJavaScriptEnabled(true);
		//Intercept progress changes in the loading of the page. Display the progress on the title bar.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) 
			{
				// WebView reports progress from 0 to 100, and it is multiplied by 1000 here, so 40
				// is passed on as 40000.
				activity.setProgress(progress * 1000);
			}
		});
		webView.setWebViewClient(new WebViewClient() 
		{
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				Toast.makeText(activity, "Cannot open page! " + description, Toast.LENGTH_SHORT).show();
			}
		});
		
		webView.loadUrl(pageUrl);
	}
}
