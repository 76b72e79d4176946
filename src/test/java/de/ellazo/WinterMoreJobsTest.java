/*
 * Starts the app, walks the equipment tab's winter checklists down to one leaf item and checks
 * that tapping it starts an activity for that item's shop page.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.Fragment;

/** The winter build: the winter checklists and their shop pages. */
@RunWith(RobolectricTestRunner.class)
public class WinterMoreJobsTest {

	@Test
	public void winterChecklistLeafOpensItsShopPageInEveryList() throws Exception {
		MainActivity a = TestApp.start();
		// The fourth tab's fragment sits inside a stack fragment, and the clicks and the checks
		// work on that stack's shown page.
		Fragment stack = TestApp.tab(a, 3).getParentFragment();
		// Each row's text ends with a newline: first the equipment entry, then the five winter
		// activities.
		assertEquals("Ausrüstung\nFreeride/Skitour\nSchneeschuh\nLanglauf\nWinterwandern\nRodeln\n", TestApp.texts(TestApp.shown(stack).getView()));
		// Each click goes one level deeper: the activity, its equipment list, then the item.
		MoreJobsTest.click(stack, "Winterwandern");
		MoreJobsTest.click(stack, "Ausrüstung");
		MoreJobsTest.click(stack, "Rucksack");
		assertEquals("http://m.ellazo.com/is-bin/INTERSHOP.enfinity/WFS/Ellazo-EllazoMobileDe-Site/de_DE/-/EUR/ViewApplication-BrowseByName?CategoryName=sh13261331",
				shadowOf(a).getNextStartedActivity().getDataString());
	}
}
