/*
 * The name can be set but not read back through this class; picture has both accessors.
 */
package de.ellazo.objects;

/**
 * A partner of an event, read from partner.xml.
 */
public class Partner {
	private String name;
	private String picture;

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
}
