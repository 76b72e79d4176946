/*
 * Groups resort texts with two tag and text lists that reuse Properties.Property. Both lists hold
 * only strings, so callers parse the ratings and the true flags themselves. Nothing here sets any
 * field, so each group or list may be null when absent from the data.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * Further ski resort data: ratings per topic (infogramm), family offers and texts.
 */
public class Misc {
	private Infogramm infogramm;
	private FamilyClassification familyClassification;
	private String skiText;
	private String nordicText;

	public Infogramm getInfogramm() {
		return infogramm;
	}

	public FamilyClassification getFamilyClassification() {
		return familyClassification;
	}

	public String getSkiText() {
		return skiText;
	}

	public String getNordicText() {
		return nordicText;
	}

	/**
	 * Per tag (ski, nordic, ...) a rating 0..5 as text.
	 */
	public static class Infogramm {
		private ArrayList<Properties.Property> property;

		public ArrayList<Properties.Property> getProperty() {
			return property;
		}
	}

	/**
	 * Per tag (kindergarden, ...) "true" when offered.
	 */
	public static class FamilyClassification {
		private ArrayList<Properties.Property> property;

		public ArrayList<Properties.Property> getProperty() {
			return property;
		}
	}
}
