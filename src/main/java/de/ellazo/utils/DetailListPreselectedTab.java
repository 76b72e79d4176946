/*
 * Names the tabs a detail list can open on; a stored ordinal is turned back into a constant with
 * fromOrdinal, and getMappedTabIndex maps that constant to a tab index.
 */
package de.ellazo.utils;

public enum DetailListPreselectedTab {
  DISTANCEORRANK,
  ALPHABET,
  RANK,
  DISTANCE,
  LENGTH,
  DEFAULT;

  public static DetailListPreselectedTab fromOrdinal(int ordinal) {
    return ordinal < DetailListPreselectedTab.values().length && ordinal >= 0? DetailListPreselectedTab.values()[ordinal] : null;
  }
  
  public static int getMappedTabIndex(DetailListPreselectedTab preselectedTab){
    int tabIndex = 0;
    
    // DISTANCEORRANK and DISTANCE both map to 2, while ALPHABET and DEFAULT fall through to 0. A
    // null argument throws NullPointerException.
    switch (preselectedTab){
      case DISTANCEORRANK:
        tabIndex = 2;
        break;
      case RANK:
        tabIndex = 3;
        break;
      case DISTANCE:
        tabIndex = 2;
        break;
      case LENGTH:
        tabIndex = 4;
        break;
      default:
        break;
    }
    
    return tabIndex;
  }
}
