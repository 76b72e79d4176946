/*
 * Lists POI references of a tour by id; linkSuggested defaults to false, and a missing poi list
 * reads as null.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * POIs along a tour, JSON "pois":{"poi":[...]}.
 */
public class Pois {
	private ArrayList<Poi> poi;

	public ArrayList<Poi> getPoi() {
		return poi;
	}

	public static class Poi {
		private String id;
		private boolean linkSuggested;

		public String getId() {
			return id;
		}

		public boolean isLinkSuggested() {
			return linkSuggested;
		}
	}
}
