/*
 * Shows the page named by the "url" extra, with the "title" extra in the top bar. A WebViewClient
 * shows and resets the progress bar when a page starts and hides it when the page finishes. A
 * WebChromeClient feeds the load percentage into the bar in between. Links followed in the page
 * load in this same WebView.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

public class HistoryWebActivity extends Activity {

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_history_web);
			
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		
		TopBar topBar = (TopBar)findViewById(R.id.lectureTopLayout);
		topBar.configure(this, title);
		
		
		
		// Declared final so the anonymous clients below can capture it and update it from their
		// callbacks.
		final ProgressBar progressBar = (ProgressBar)this.findViewById(R.id.loadingProgress);
		final WebView webView = (WebView)this.findViewById(R.id.historyWebView);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// JavaScript is enabled so scripted pages run; without it, such pages load but their
		// scripts do nothing.
		webSettings.setSaveFormData(true);
		
		webView.setWebViewClient(new WebViewClient() {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		}
		
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading in this view and returning true keeps navigation inside this WebView instead
			// of handing the link to another app.
			view.loadUrl(url);
			return true;
		}
		
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100 during a load and is passed straight to the bar.
			progressBar.setProgress(newProgress);
		}
		
		});
		
		
		webView.loadUrl(url);
		webView.requestFocus();	
	}
	
}
