/*
 * Only a getter exists, so id stays null unless written from outside the class.
 */
package de.ellazo.objects;

/**
 * Logo of a content source; id is an image id.
 */
public class Favicon {
	private String id;

	public String getId() {
		return id;
	}
}
