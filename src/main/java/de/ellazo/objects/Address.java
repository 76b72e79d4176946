/*
 * Read-only holder: the four private fields have getters but no setters.
 */
package de.ellazo.objects;

/**
 * Postal address of a POI, JSON "address".
 */
public class Address {
	private String street;
	private String housenumber;
	private String zipcode;
	private String town;

	public String getStreet() {
		return street;
	}

	public String getHousenumber() {
		return housenumber;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getTown() {
		return town;
	}
}
