/*
 * Compares plain strings with umlaut folding, one skipped leading symbol and numeric comparison of
 * leading numbers, optionally in reverse. It also offers a separate date comparison on yyyy-MM-dd
 * strings. Blank strings sort first, or last when reverse is set.
 */
package de.ellazo.comparators;

import java.util.Comparator;

public class StringAlphabetComparator implements Comparator<String> {

	/**
	 * When true, every result of compare is negated, so the list sorts in descending order.
	 */
	boolean reverse;
	
	public StringAlphabetComparator(boolean reverse) {
		this.reverse = reverse;
	}

	@Override
	public int compare(String str1, String str2) {

		String s1 = str1;
		String s2 = str2;

		s1 = s1.trim();
		s2 = s2.trim();

		// The blank checks must come before the charAt(0) calls below, which would throw on an
		// empty string.
		if (s1.length() == 0 && s2.length() == 0)
			return 0;
		
		if (s1.length() == 0)
			return reverse ? 1 : -1;
		
		if (s2.length() == 0)
			return reverse ? -1 : 1;
		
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
		
		// A one-character string keeps its symbol, so s1 is never empty when charAt(0) is read on
		// the next lines.
		if ((!Character.isLetterOrDigit(s1.charAt(0))) && (s1.length() > 1)) {
			s1 = s1.substring(1, s1.length());
		}

		if ((!Character.isLetterOrDigit(s2.charAt(0))) && (s2.length() > 1)) {
			s2 = s2.substring(1, s2.length());
		}

		// Example: '2 Hütten' against '12 Almen' compares 2 < 12 and returns -1, or 1 when
		// reversed.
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
				return reverse ? 1 : -1;
			} else if (Integer.parseInt(part1.toString()) > Integer.parseInt(part2.toString())) {
				return reverse ? -1 : 1;
			}
			s1 = s1.substring(i, s1.length());
			s2 = s2.substring(j, s2.length());
		}
		return reverse ? -1*(s1.compareToIgnoreCase(s2)) : s1.compareToIgnoreCase(s2);
	}
	
	/**
	 * Puts the newest date first: it returns 1 when the first date is earlier. The reverse flag
	 * has no effect here. Empty strings sort before all dates.
	 */
	public int compareDate(String str1, String str2) {

		String s1 = str1;
		String s2 = str2;
		
		
		//format: yyyy-MM-dd...
		if (s1.length() == 0 && s2.length() == 0)
			return 0;
		
		if (s1.length() == 0)
			return -1;
		
		if (s2.length() == 0)
			return 1;
		
		if (s1.equals(s2)) {
			return 0;
		}
		// Reads the fixed positions 0-3, 5-6 and 8-9, so a non-empty string shorter than 10
		// characters throws StringIndexOutOfBoundsException.
		int year1 =  Integer.parseInt(s1.substring(0, 4));
		int month1 = Integer.parseInt(s1.substring(5, 7));
		int day1 =  Integer.parseInt(s1.substring(8, 10));
		// year*10000 + month*100 + day keeps chronological order in a single int, because month
		// and day always stay below 100.
		int dateInt1 = year1 * 10000 + month1 * 100 + day1;
		
		
		int year2 = Integer.parseInt(s2.substring(0, 4));
		int month2 = Integer.parseInt(s2.substring(5, 7));
		int day2 = Integer.parseInt(s2.substring(8, 10));
		int dateInt2 = year2 * 10000 + month2 * 100 + day2;
		
		if (dateInt1 < dateInt2) {
			return 1;
		} else if (dateInt1 > dateInt2){
			return -1;
		}
		return 0;
	}
	}
