package de.ellazo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Checks whether any URL-encoded URI in the navigation items (every second
 * entry, starting at index 1) starts with the given URI.
 */
public class NavigationItemsHelper {

	public static boolean containsNavigationItem(String[] addNavItems, String itemUri) {
		boolean hasIt = false;
		
		// Only odd indexes are checked: for four entries, indexes 1 and 3.
		for (int i = 1; i < addNavItems.length; i += 2) {
			try {
				String s = URLDecoder.decode(addNavItems[i], "utf-8");
				if ( s.startsWith(itemUri) ) {
					hasIt = true;
					break;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// The charset error would repeat for every entry, so the search stops and returns
				// false.
				break;
			}
		}
		
		return hasIt;
	}
}
