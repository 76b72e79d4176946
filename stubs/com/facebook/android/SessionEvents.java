// Stands in for the old Facebook SDK sample helper SessionEvents: static auth and logout listener lists.
package com.facebook.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionEvents {

	private static final List<AuthListener> sAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : sAuthListeners)
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : sAuthListeners)
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : sLogoutListeners)
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : sLogoutListeners)
			listener.onLogoutFinish();
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
