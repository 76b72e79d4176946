/*
 * Timer that also remembers having been cancelled, readable through isCancelled().
 */
package de.ellazo.utils;

import java.util.Timer;

public class ProgressTimer extends Timer {

	private boolean cancelled = false;

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void cancel() {
		super.cancel();
		cancelled = true;
	}
}
