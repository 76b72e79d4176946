package de.ellazo.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * Implementation of the WebViewClient class.
 * 
 * - Loads all links in the current WebView
 * - shows ProgressBar while loading on fullscreen view
 * - Makes sure disabled back/forward buttons look disabled
 */
public class MyWebViewClient extends WebViewClient {

	private Activity activity;
	private ProgressBar progressLarge;
	private ImageButton buttonBack;
	private ImageButton buttonForward;
	private boolean fullscreen;

	public MyWebViewClient(Activity activity, ProgressBar progressLarge,
			ImageButton buttonBack, ImageButton buttonForward,
			boolean fullscreen) {
		this.activity = activity;
		this.progressLarge = progressLarge;
		this.buttonBack = buttonBack;
		this.buttonForward = buttonForward;
		this.fullscreen = fullscreen;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true after loading the URL here keeps every followed link inside this WebView
		// instead of handing it to another app.
		view.loadUrl(url); // Load Url in current webView (overwrite)
		return true; // return false to allow browser to launch
	}

	@Override
	public void onPageFinished(WebView webview, String url) {
		// progressLarge may be null and is only used in fullscreen mode; both buttons are
		// dereferenced without a check, so they must be given.
		if (fullscreen && progressLarge != null && progressLarge.isShown()) {
			progressLarge.setVisibility(View.GONE);
		}

		if (webview.canGoForward()) {
			buttonForward.getBackground().setAlpha(255);
		} else {
			// 102 of 255 is 40% opacity, so an unavailable direction looks disabled; only the
			// background alpha changes, not the enabled state.
			buttonForward.getBackground().setAlpha(102);
		}

		// Redraw so the new alpha shows.
		buttonForward.invalidate();

		if (webview.canGoBack()) {
			buttonBack.getBackground().setAlpha(255);
		} else {
			buttonBack.getBackground().setAlpha(102);
		}

		buttonBack.invalidate();
	}

	@Override
	public void onPageStarted(WebView webview, String url, Bitmap favicon) {
		if (fullscreen && progressLarge != null) {
			progressLarge.setVisibility(View.VISIBLE);
		}
	}

}
