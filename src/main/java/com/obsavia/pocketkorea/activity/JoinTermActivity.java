/*
 * Shows the web page named by the "url" intent extra in a WebView under a TopBar titled from the
 * "title" extra. Every followed link stays in the same view, and a progress bar is reset and
 * hidden by the page client and filled in by the chrome client.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

public class JoinTermActivity extends Activity 
{

	@Override
	public void finish() {
		
		super.finish();
		// Plays the slide-out pair on close; it is applied right after super.finish(), which is
		// where overridePendingTransition takes effect.
		overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0,
				R.anim.anim_custom_centertoright_0_100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_web);
		
		String url = getIntent().getStringExtra("url");
		
		String title = getIntent().getStringExtra("title");
		
		TopBar topBar = (TopBar)findViewById(R.id.lectureTopLayout);
		topBar.configure(this,title);
		
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.loadingProgress);
		
		WebView myWebView = (WebView)findViewById(R.id.historyWebView);
		myWebView.getSettings().setJavaScriptEnabled(true);

		myWebView.getSettings().setSaveFormData(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		
		myWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading in the same view and returning true keeps every link inside this screen
				// instead of handing it to a browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				progressBar.setVisibility(View.VISIBLE);
				// Resets the bar to zero at each page start, so a new load does not begin from the
				// previous page's full bar; onPageFinished then hides it with GONE, which frees
				// its layout space.
				progressBar.setProgress(0);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		
		myWebView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
			
		});
				
		myWebView.loadUrl(url);
		myWebView.requestFocus();
		
		
	}
	

}
