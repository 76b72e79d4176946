/*
 * Serves only as a namespace for the TreeType enum; it has no state of its own.
 */
package de.ellazo.objects;

/**
 * Holds the kinds of category tree the API serves.
 */
public class CatTree {
	public enum TreeType {
		TOUR, POI, TOPTIP
	}
}
