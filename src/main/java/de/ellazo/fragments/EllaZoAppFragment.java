/*
 * Shows a remote page in a WebView while the action bar is hidden. onCreateView finds the WebView,
 * onActivityCreated enables JavaScript, and each onResume shows a loading dialog, installs a
 * client and loads the page. The client keeps link clicks in the view, closes the dialog when a
 * page finishes, and on an error shows an alert whose button goes back. onDestroyView shows the
 * action bar again and clears and destroys the WebView.
 */
package de.ellazo.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

public class EllaZoAppFragment extends SherlockFragment {
	private WebView mWebView;
	private boolean winter;
	private ProgressDialog progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.ellazo_apps, null);
		mWebView = (WebView) linearLayout.findViewById(R.id.sps_apps_webview);
		return linearLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		getSherlockActivity().getSupportActionBar().hide();

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		// onResume can run several times, so an earlier loading dialog is closed before the field
		// is replaced.
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		progressBar = ProgressDialog.show(getActivity(), "", "Loading...");
		// The client is set before loadUrl so that the first load already reports to it.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(this.getClass(), "Processing webview url click...");
				view.loadUrl(url);
				// Returning true after loading the URL in the same view keeps navigation inside
				// this WebView.
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				Log.i(this.getClass(), "Finished loading URL: " + url);
				// onPageFinished also fires for later pages, after the dialog is already gone.
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(this.getClass(), "Error: " + description);
				alertDialog.setTitle("Fehler");
				alertDialog.setMessage(description);
				alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().onBackPressed();
					}
				});
				alertDialog.show();
			}
		});
		mWebView.loadUrl("https://m.outdoorshop.example/service/shop-apps");
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Undoes the hide from onResume.
		getSherlockActivity().getSupportActionBar().show();
		mWebView.clearCache(true);
		mWebView.clearHistory();
		// After destroy the view is unusable, so it comes last.
		mWebView.destroy();
		super.onDestroyView();
	}
}
