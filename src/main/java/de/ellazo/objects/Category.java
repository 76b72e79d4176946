/*
 * Read-only holder of a category's id and map icon URL, with no setters.
 */
package de.ellazo.objects;

/**
 * Category of a web tour or POI, as in the category tree.
 */
public class Category {
	private String id;
	private String iconMapUrl;

	public String getId() {
		return id;
	}

	public String getIconMapUrl() {
		return iconMapUrl;
	}
}
