package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.Fragment;

/** The start: run alone (see README) it prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void splashHandsOverToFiveTabsEachShowingItsFirstScreen() throws Exception {
		MainActivity activity = TestApp.start();
		assertEquals(5, activity.getSupportActionBar().getTabCount());
		for (int i = 4; i >= 0; i--) {
			Fragment shown = TestApp.tab(activity, i);
			assertNotNull("tab " + i, shown);
			System.out.println("== Tab " + i + ": " + shown.getClass().getSimpleName() + "\n" + TestApp.texts(shown.getView()));
		}
	}

	@Test
	public void backOnTheSplashLeavesTheApp() throws Exception {
		TestApp.newProcess();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
