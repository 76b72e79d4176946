/*
 * Holds generic tag and text pairs, which Misc also reuses. A list keeps every entry, so a tag may
 * occur twice and lookups must decide which one wins.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * Tagged properties, JSON {"property":[{"tag":...,"text":...}]}.
 */
public class Properties {
	private ArrayList<Property> property;

	public ArrayList<Property> getProperty() {
		return property;
	}

	public static class Property {
		private String tag;
		private String text;

		public String getTag() {
			return tag;
		}

		public String getText() {
			return text;
		}
	}
}
