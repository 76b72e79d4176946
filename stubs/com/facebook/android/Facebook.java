// Stands in for the old Facebook Android SDK's Facebook class: authorize opens a local session, requests are kept on the device.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	// every request made through any session, in order; the index is the answered id
	private static final List<Bundle> sRequests = new ArrayList<Bundle>();

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Signs in at once with a new local token that does not expire.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// Activity, permissions and code are ignored; the SDK opens a login dialog or single
		// sign-on, which can fail or be cancelled.
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		mAccessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/**
	 * Keeps the request with its path and method and answers {"id":"..."}.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) {
		// Nothing is sent; the SDK posts this to the Graph API.
		Bundle request = new Bundle(params);
		request.putString("graph_path", graphPath);
		request.putString("method", httpMethod);
		synchronized (sRequests) {
			sRequests.add(request);
			return "{\"id\":\"" + (sRequests.size() - 1) + "\"}";
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
