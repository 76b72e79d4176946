/*
 * Each node may hold child nodes, so walking the tree means following getRegion until it returns
 * null or an empty list.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * A node of the region tree; the "regions" of a web object is such a node holding the list.
 */
public class Region {
	private String id;
	private ArrayList<Region> region;

	public String getId() {
		return id;
	}

	public ArrayList<Region> getRegion() {
		return region;
	}
}
