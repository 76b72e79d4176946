/*
 * Finds the "Wanderung" category in the tour tree, checks that it has category id 1001, builds the
 * objects request for it and loads those objects from the server, then compares their ids and
 * titles. Both later calls take the two values from getPositionInTree in reverse order:
 * positions[1] comes first, then positions[0].
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ellazo.objects.CatTree;
import de.ellazo.objects.TourOrPoi;

@RunWith(RobolectricTestRunner.class)
public class OAApiTest {

	@Test
	public void readsTheObjectsOfACategoryThroughTheServer() throws Exception {
		TestApp.newProcess();
		OAApi api = OAApi.instance(RuntimeEnvironment.getApplication());
		int[] positions = api.getPositionInTree("Wanderung", null, CatTree.TreeType.TOUR);
		assertEquals("1001", api.getCategoryID(positions[1], positions[0], CatTree.TreeType.TOUR));
		String[] ids = api.createObjectsRequestString(positions[1], positions[0], CatTree.TreeType.TOUR);
		// The TreeSet sorts the "id title" strings, so the check does not depend on the order the
		// server sends the objects in.
		Set<String> titles = new TreeSet<String>();
		for (TourOrPoi t : api.getFullDataGsonsFromWeb(ids[0], 0))
			titles.add(t.getId() + " " + t.getTitle());
		assertEquals("[101 Rundweg am Bergsee, 102 Almwanderung zur Sonnenalm]", titles.toString());
	}
}
