/*
 * Orders tours or points of interest by title, using a German collator after folding umlauts. One
 * leading character that is not an ASCII letter or digit is skipped, and leading numbers are
 * compared numerically. Null and blank titles sort first, or last when reversed.
 */
package de.ellazo.comparators;

import de.ellazo.objects.TourOrPoi;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class TourOrPoiAlphabetComparator implements Comparator<TourOrPoi> {

	private boolean sortReverse;
	/**
	 * Created on the first call that gets past the null and blank checks, then reused for every
	 * later comparison.
	 */
	private Collator collator;
	public TourOrPoiAlphabetComparator(boolean sortReverse) {
		this.sortReverse =sortReverse;
	}
	
	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		String s1 = object1.getTitle();
		String s2 = object2.getTitle();
		
		if (s1 == null && s2 == null) { 
			return 0; 
		} else if (s1 == null) { 
			return sortReverse ? 1 : -1;
		}
		else if (s2 == null) {
			return sortReverse ? -1 : 1;
		}
		
		s1 = s1.trim();
		s2 = s2.trim();
		
		// Blank titles sort first, or last when reversed.
		if (s1.length() == 0 && s2.length() == 0)
			return 0;
		
		if (s1.length() == 0)
			return sortReverse ? 1 : -1;
		
		if (s2.length() == 0)
			return sortReverse ? -1 : 1;
		
		if (collator == null) {
			collator = Collator.getInstance(Locale.GERMAN);
			// SECONDARY strength ignores case but still tells accents apart, so 'alm' and 'Alm'
			// compare equal.
			collator.setStrength(Collator.SECONDARY);
		}
		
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
		
		char firstLetter1 = s1.charAt(0);
		// Only ASCII letters and digits count here, so a leading 'é' is dropped. Umlauts survive
		// because they were already folded above.
		if (!((firstLetter1 >= '0' && firstLetter1 <= '9') || (firstLetter1 >= 'A' && firstLetter1 <= 'Z') || (firstLetter1 >= 'a' && firstLetter1 <= 'z')) 
				&& s1.length() > 1) {
			s1 = s1.substring(1, s1.length());
		}

		char firstLetter2 = s2.charAt(0);
		if (!((firstLetter2 >= '0' && firstLetter2 <= '9') || (firstLetter2 >= 'A' && firstLetter2 <= 'Z') || (firstLetter2 >= 'a' && firstLetter2 <= 'z')) 
				&& s2.length() > 1) {
			s2 = s2.substring(1, s2.length());
		}

		// Example: '3 Seen' against '3 Gipfel' has equal numbers, so the collator decides on '
		// Seen' against ' Gipfel'.
		if (Character.isDigit(s1.charAt(0)) && Character.isDigit(s2.charAt(0))) {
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

			if (Integer.parseInt(part1.toString()) < Integer.parseInt(part2.toString())) {
				return sortReverse ? 1 : -1;
			} else if (Integer.parseInt(part1.toString()) > Integer.parseInt(part2.toString())) {
				return sortReverse ? -1 : 1;
			}
			s1 = s1.substring(i, s1.length());
			s2 = s2.substring(j, s2.length());
		}

		// Only the collator decides the text order, so strings it rates equal return 0 even if
		// their characters differ.
		return sortReverse ? -1* collator.compare(s1, s2) : collator.compare(s1, s2);
	}

}
