package de.ellazo.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerThreadTest {

	private static boolean waitFor(MediaPlayerThread t, boolean waiting) throws InterruptedException {
		for (int i = 0; i < 200 && (t.getState() == Thread.State.WAITING) != waiting; i++)
			Thread.sleep(10);
		return (t.getState() == Thread.State.WAITING) == waiting;
	}

	@Test
	public void resumeWakesThePausedThreadAndStopEndsIt() throws Exception {
		MediaPlayerThread t = new MediaPlayerThread(null, null);
		t.pauseMe();
		t.start();
		assertTrue(waitFor(t, true));
		t.resumeMe();
		assertTrue(waitFor(t, false));
		t.pauseMe();
		assertTrue(waitFor(t, true));
		t.stopMe();
		t.join(2000);
		assertFalse(t.isAlive());
	}
}
