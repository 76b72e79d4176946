/*
 * Orders JSON objects by their title in a German-friendly way. Umlauts are folded to their base
 * letters and one leading symbol is ignored. Titles that both start with digits are compared by
 * that leading number, and the remaining text is compared ignoring case.
 */
package de.ellazo.comparators;

import java.util.Comparator;

import org.json.JSONObject;

public class JSONAlphabetComparator implements Comparator<JSONObject> {

	public JSONAlphabetComparator() {

	}

	@Override
	public int compare(JSONObject object1, JSONObject object2) {

		// optString yields an empty string for a missing title.
		String s1 = object1.optString("title");
		String s2 = object2.optString("title");
		s1 = s1.trim();
		s2 = s2.trim();
		// The folding makes titles starting with Ä, Ö or Ü sort next to those starting with A, O
		// or U.
		s1 = s1.replace('\u00DC', 'U');
		s2 = s2.replace('\u00DC', 'U');
		s1 = s1.replace('\u00FC', 'u');
		s2 = s2.replace('\u00FC', 'u');
		s1 = s1.replace('\u00D6', 'O');
		s2 = s2.replace('\u00D6', 'O');
		s1 = s1.replace('\u00F6', 'o');
		s2 = s2.replace('\u00F6', 'o');
		s1 = s1.replace('\u00C4', 'A');
		s2 = s2.replace('\u00C4', 'A');
		s1 = s1.replace('\u00E4', 'a');
		s2 = s2.replace('\u00E4', 'a');

		// Only one leading non-alphanumeric character is dropped. A one-character title becomes
		// empty.
		if (!s1.isEmpty() && (!Character.isLetterOrDigit(s1.charAt(0)))) {
			s1 = s1.substring(1, s1.length());
		}

		if (!s2.isEmpty() && (!Character.isLetterOrDigit(s2.charAt(0)))) {
			s2 = s2.substring(1, s2.length());
		}

		// The numeric rule applies only when both titles start with a digit. Then '9 Seen' sorts
		// before '10 Gipfel', which plain string order would reverse.
		if (!s1.isEmpty() && !s2.isEmpty() && Character.isDigit(s1.charAt(0)) && Character.isDigit(s2.charAt(0))) {
			StringBuffer part1 = new StringBuffer();
			StringBuffer part2 = new StringBuffer();

			int i = 0;
			while (i < s1.length() && Character.isDigit(s1.charAt(i))) {
				part1.append(s1.charAt(i));
				i++;
			}

			int j = 0;
			while (j < s2.length() && Character.isDigit(s2.charAt(j))) {
				part2.append(s2.charAt(j));
				j++;
			}

			// Integer.parseInt throws NumberFormatException when a digit run exceeds int range,
			// for example eleven nines.
			if (Integer.parseInt(part1.toString()) < Integer.parseInt(part2.toString())) {
				return -1;
			} else if (Integer.parseInt(part1.toString()) > Integer.parseInt(part2.toString())) {
				return 1;
			}
			// When the numbers are equal, the text after them decides, so '7a' sorts before '7b'.
			s1 = s1.substring(i, s1.length());
			s2 = s2.substring(j, s2.length());
		}
		return s1.compareToIgnoreCase(s2);
	}
}
