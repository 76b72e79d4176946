/*
 * Extends TourOrPoi with the fields a details screen shows. The text, contact, rating and nested
 * fields are package-private and are assigned directly by code in this package. Only geometry,
 * altitude, routing container and routing network have setters, and everything else is read
 * through plain getters.
 */
package de.ellazo.objects;

import android.graphics.Color;

/**
 * A tour, POI, ski resort, planned route or GPX track with all its details, as stored in the file
 * details-de-<id>. The detail fields are filled by DetailedWebTourOrPoi.transform.
 */
public class DetailedTourOrPoi extends TourOrPoi {
	/**
	 * Package-private so DetailedWebTourOrPoi.transform in the same package can assign them;
	 * reading code goes through the getters.
	 */
	String shortText;
	String longText;
	String directions;
	String gettingThere;
	String parking;
	String publicTransit;
	String tip;
	String equipment;
	String safetyGuidelines;
	String additionalInformation;
	String startingPointDescr;
	String businessHours;
	String fees;
	String email;
	String phone;
	String fax;
	String homepage;
	Address address;
	int ascent;
	int descent;
	/**
	 * condition, technique, qualityOfExperience and landscape stay 0 when transform finds no
	 * rating, because it copies them only from a rating.
	 */
	int condition;
	int technique;
	int qualityOfExperience;
	int landscape;
	ElevationProfile elevationProfile;
	/**
	 * transform assigns these nested objects by reference, so they are shared with the web object
	 * they came from.
	 */
	Season season;
	Properties properties;
	Exposition exposition;
	RiskPotential riskPotential;
	Meta meta;
	Images images;
	Pois pois;
	private String geometry; // "lon,lat[,ele[,time]]" points separated by spaces
	private int altitude;
	private RoutingContainer routingContainer;
	private String routingNetwork;

	/**
	 * Makes a title usable as a file name: characters that file systems reject become '_'.
	 */
	public static String generateFilename(String title) {
		// Whitespace is trimmed first, then each of \ / : * ? " < > | becomes '_'. For example, "
		// Tour: A/B " becomes "Tour_ A_B".
		return title.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public String getShortText() {
		return shortText;
	}

	public String getLongText() {
		return longText;
	}

	public String getDirections() {
		return directions;
	}

	public String getGettingThere() {
		return gettingThere;
	}

	public String getParking() {
		return parking;
	}

	public String getPublicTransit() {
		return publicTransit;
	}

	public String getTip() {
		return tip;
	}

	public String getEquipment() {
		return equipment;
	}

	public String getSafetyGuidelines() {
		return safetyGuidelines;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public String getStartingPointDescr() {
		return startingPointDescr;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public String getFees() {
		return fees;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getFax() {
		return fax;
	}

	public String getHomepage() {
		return homepage;
	}

	public Address getAddress() {
		return address;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getCondition() {
		return condition;
	}

	public int getTechnique() {
		return technique;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public int getLandscape() {
		return landscape;
	}

	public ElevationProfile getElevationProfile() {
		return elevationProfile;
	}

	public Season getSeason() {
		return season;
	}

	public Properties getProperties() {
		return properties;
	}

	public Exposition getExposition() {
		return exposition;
	}

	public RiskPotential getRiskPotential() {
		return riskPotential;
	}

	public Meta getMeta() {
		return meta;
	}

	public Images getImages() {
		return images;
	}

	public Pois getPois() {
		return pois;
	}

	public String getGeometry() {
		return geometry;
	}

	/**
	 * The point string is stored as given; its format is not checked here.
	 */
	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	/**
	 * Altitude of the start point in metres, Integer.MAX_VALUE when unknown.
	 */
	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public RoutingContainer getRoutingContainer() {
		return routingContainer;
	}

	public void setRoutingContainer(RoutingContainer routingContainer) {
		this.routingContainer = routingContainer;
	}

	public String getRoutingNetwork() {
		return routingNetwork;
	}

	public void setRoutingNetwork(String routingNetwork) {
		this.routingNetwork = routingNetwork;
	}

	/**
	 * The map draws the tour line in the same red as planned routes.
	 */
	public int getPolylineColor() {
		// Alpha 200 of 255 makes the line about 78 percent opaque, and every instance returns the
		// same value.
		return Color.argb(200, 255, 50, 50);
	}
}
