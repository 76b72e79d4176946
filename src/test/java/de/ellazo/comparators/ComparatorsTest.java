package de.ellazo.comparators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ComparatorsTest {

	@Test
	public void alphabetFoldsUmlautsAndOrdersNumbers() {
		List<String> names = Arrays.asList("Zugspitze", "\u00D6tztal", "10 km Runde", "Alpsee", "2 km Runde", "");
		Collections.sort(names, new StringAlphabetComparator(false));
		assertEquals(Arrays.asList("", "2 km Runde", "10 km Runde", "Alpsee", "\u00D6tztal", "Zugspitze"), names);
		Collections.sort(names, new StringAlphabetComparator(true));
		assertEquals("", names.get(names.size() - 1));
		assertEquals("Zugspitze", names.get(0));
	}
}
