// Stands in for the old Facebook Android SDK's AsyncFacebookRunner: logout ends the local session on a worker thread.
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Only drops the token; the SDK's logout also clears cookies and calls Facebook.
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);
	}
}
