package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	static MainActivity start() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@Test
	public void startShowsFiveTabs() throws Exception {
		MainActivity a = start();
		assertEquals(5, a.getSupportActionBar().getTabCount());
		for (int i = 0; i < 5; i++) {
			a.getSupportActionBar().setSelectedNavigationItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("tab " + a.getSupportActionBar().getTabAt(i).getText());
		}
	}
}
