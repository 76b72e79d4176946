/*
 * Only a getter exists, so id stays null unless something writes the private field from outside
 * this class.
 */
package de.ellazo.objects;

/**
 * The elevation profile of a tour; id is the id of its image.
 */
public class ElevationProfile {
	private String id;

	public String getId() {
		return id;
	}
}
