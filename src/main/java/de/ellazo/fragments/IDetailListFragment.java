/*
 * Contract for the tabbed lists of tours and POIs: each child receives new list data and reports
 * its tab type. The nested enum maps a tab type to its sort comparator, to a configuration key and
 * to the fragment that fills the tab.
 */
package de.ellazo.fragments;

import android.support.v4.app.Fragment;

import de.ellazo.comparators.TourOrPoiAlphabetComparator;
import de.ellazo.comparators.TourOrPoiDifficultyComparator;
import de.ellazo.comparators.TourOrPoiDistanceComparator;
import de.ellazo.comparators.TourOrPoiLengthComparator;
import de.ellazo.comparators.TourOrPoiRatingComparator;
import de.ellazo.comparators.TourOrPoiTimeComparator;
import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;
import java.util.List;

/**
 * Child of DetailListTabFragment showing the current list in the sort order of its tab. The enum
 * name is the child's fragment tag.
 */
public interface IDetailListFragment {

	public enum DetailListTabType {
		ALPHABET, DIFFICULTY, DISTANCE, DURATION, LENGTH, MAP, RANKING, MORE, TEMPORARY;

		/**
		 * A new comparator on every call, since the distance comparator captures the location when
		 * built. Null for tabs that keep the incoming order, and for a child asked before its
		 * onCreate has set its type.
		 */
		public static Comparator<TourOrPoi> getComparatorFromTabType(DetailListTabType tabType) {
			if (tabType == null)
				return null;
			// MAP, MORE and TEMPORARY fall through to default and get null. RANKING is the only
			// comparator built without a boolean argument.
			switch (tabType) {
			case ALPHABET:
				return new TourOrPoiAlphabetComparator(false);
			case DIFFICULTY:
				return new TourOrPoiDifficultyComparator(false);
			case DISTANCE:
				return new TourOrPoiDistanceComparator(false);
			case DURATION:
				return new TourOrPoiTimeComparator(false);
			case LENGTH:
				return new TourOrPoiLengthComparator(false);
			case RANKING:
				return new TourOrPoiRatingComparator();
			default:
				return null;
			}
		}

		/**
		 * Configuration keys are the constant names in any case; an unknown key gives TEMPORARY.
		 */
		public static DetailListTabType fromAlpBuilderKey(String key) {
			for (DetailListTabType tabType : values()) {
				// equalsIgnoreCase returns false for a null key, so null also ends at TEMPORARY.
				if (tabType.name().equalsIgnoreCase(key))
					return tabType;
			}
			return TEMPORARY;
		}

		public static Fragment getFragmentFromTabType(DetailListTabType tabType, MapFragmentContainer.MapExtraMode extraMode) {
			// MAP and MORE get their own fragment kinds. Every other type, TEMPORARY included,
			// becomes a plain DetailListFragment.
			if (tabType == MAP)
				return MapFragmentContainer.newInstance(extraMode);
			// The strings are exact constant names, spelled as valueOf and fromAlpBuilderKey
			// accept them.
			if (tabType == MORE)
				return OverflowFragment.newInstance(new String[] { "ALPHABET", "MAP", "DISTANCE", "DURATION", "RANKING", "LENGTH", "DIFFICULTY" });
			return DetailListFragment.newInstance(tabType);
		}
	}

	public void onNewListData(List<TourOrPoi> newListData);

	public DetailListTabType getTabType();
}
