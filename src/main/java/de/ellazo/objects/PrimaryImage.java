/*
 * Only a getter exists, so id stays null unless written from outside.
 */
package de.ellazo.objects;

/**
 * The main image of a web tour or POI.
 */
public class PrimaryImage {
	private String id;

	public String getId() {
		return id;
	}
}
