/*
 * Runs a player thread built with null arguments through pause, resume, pause and stop. The test
 * polls its Thread.State rather than sleeping.
 */
package de.ellazo.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ellazo.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerThreadTest {

	@Test
	public void resumeWakesThePausedThreadAndStopEndsIt() throws Exception {
		MediaPlayerThread t = new MediaPlayerThread(null, null);
		// Pausing before start makes the thread wait as soon as it runs.
		t.pauseMe();
		t.start();
		TestApp.waitFor(() -> t.getState() == Thread.State.WAITING);
		t.resumeMe();
		TestApp.waitFor(() -> t.getState() != Thread.State.WAITING);
		t.pauseMe();
		TestApp.waitFor(() -> t.getState() == Thread.State.WAITING);
		t.stopMe();
		// The bounded join means a thread that never ends fails the assertion instead of hanging
		// the test.
		t.join(2000);
		assertFalse(t.isAlive());
	}
}
