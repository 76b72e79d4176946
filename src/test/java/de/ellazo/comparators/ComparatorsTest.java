/*
 * Sorts plain strings and tour objects with the comparator classes and checks each resulting order
 * against a fixed expectation. The tour test sets the shared static current location before any
 * sort and clears it at the end, so the distance order depends on that state. The helper tour
 * builds each tour, and order turns a sorted copy into one space-joined title string.
 */
package de.ellazo.comparators;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.location.Location;
import de.ellazo.LocationManagement;
import de.ellazo.objects.TourOrPoi;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

	@Test
	public void alphabetFoldsUmlautsAndOrdersNumbers() {
		List<String> names = Arrays.asList("Zugspitze", "\u00D6tztal", "10 km Runde", "Alpsee", "2 km Runde", "");
		Collections.sort(names, new StringAlphabetComparator(false));
		// The expected order puts the empty string first and digit-led names by numeric value (2
		// before 10). It files Ö with O, between Alpsee and Zugspitze.
		assertEquals(Arrays.asList("", "2 km Runde", "10 km Runde", "Alpsee", "\u00D6tztal", "Zugspitze"), names);
		// Passing true reverses the order, so the empty string ends up last and Zugspitze comes
		// first.
		Collections.sort(names, new StringAlphabetComparator(true));
		assertEquals("", names.get(names.size() - 1));
		assertEquals("Zugspitze", names.get(0));
	}

	static TourOrPoi tour(String title, double lat, double lon, double length, int time, int difficulty, double ranking) {
		TourOrPoi t = new TourOrPoi();
		t.setId(title);
		t.setTitle(title);
		t.setLatitude(lat);
		t.setLongitude(lon);
		t.setLength(length);
		t.setTime(time);
		t.setDifficulty(difficulty);
		t.setRanking(ranking);
		return t;
	}

	static String order(List<TourOrPoi> tours, Comparator<TourOrPoi> comparator) {
		// Sorting a copy leaves tours in its given order, so each assertion starts from the same
		// input.
		List<TourOrPoi> sorted = new ArrayList<TourOrPoi>(tours);
		Collections.sort(sorted, comparator);
		StringBuilder b = new StringBuilder();
		for (TourOrPoi t : sorted)
			b.append(t.getTitle()).append(' ');
		// Trimming drops the space appended after the last title.
		return b.toString().trim();
	}

	@Test
	public void tourListsSortAsEachComparatorSays() {
		Location here = new Location("test");
		here.setLatitude(47.5);
		here.setLongitude(10.3);
		// Distances from this point decide the distance order: Almweg is 0.01° north,
		// Überschreitung 0.4° north and Bergsee at 0,0 is far away.
		LocationManagement.CURRENT_LOCATION = here;
		// Überschreitung has time 0 yet is expected last by time, so a zero time sorts after the
		// others. Rating expects Almweg (80) first, so higher ranking comes first.
		List<TourOrPoi> tours = Arrays.asList(tour("\u00DCberschreitung", 47.9, 10.3, 12000, 0, 3, 40),
				tour("Almweg", 47.51, 10.3, 3000, 90, 1, 80), tour("Bergsee", 0, 0, 8000, 240, 2, 60));
		assertEquals("Almweg Bergsee \u00DCberschreitung", order(tours, new TourOrPoiAlphabetComparator(false)));
		List<TourOrPoi> blank = new ArrayList<TourOrPoi>(tours);
		blank.add(tour(" ", 0, 0, 0, 0, 0, 0));
		Collections.sort(blank, new TourOrPoiAlphabetComparator(false));
		// A title of one space sorts ahead of every letter-led title.
		assertEquals(" ", blank.get(0).getTitle());
		assertEquals("Almweg \u00DCberschreitung Bergsee", order(tours, new TourOrPoiDistanceComparator(false)));
		assertEquals("Almweg Bergsee \u00DCberschreitung", order(tours, new TourOrPoiLengthComparator(false)));
		assertEquals("\u00DCberschreitung Bergsee Almweg", order(tours, new TourOrPoiLengthComparator(true)));
		assertEquals("Almweg Bergsee \u00DCberschreitung", order(tours, new TourOrPoiTimeComparator(false)));
		assertEquals("Almweg Bergsee \u00DCberschreitung", order(tours, new TourOrPoiDifficultyComparator(false)));
		assertEquals("Almweg Bergsee \u00DCberschreitung", order(tours, new TourOrPoiRatingComparator()));
		// Resetting the static location keeps it from leaking into other tests.
		LocationManagement.CURRENT_LOCATION = null;
	}
}
