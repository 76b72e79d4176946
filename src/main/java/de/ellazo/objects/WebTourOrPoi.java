/*
 * Holds a tour or point of interest as received, with nested objects for meta data, image,
 * category, labels, starting point, time, rating, regions and ski resort. transform copies it into
 * a flat TourOrPoi. The frontendtype decides whether coordinates come from the starting point
 * together with length, time and difficulty, or from the geometry string together with the ski
 * resort. Nested values are copied only when present, and missing coordinates and time become 0.
 */
package de.ellazo.objects;

import java.util.ArrayList;

public class WebTourOrPoi {
    private String id;
    private String title;
    private String frontendtype;
    private String geometry; // format "lon,lat" (for POIs)
    private Meta meta;
    private PrimaryImage primaryImage;
    private double ranking;
    private Category category;
    private boolean linkSuggested;
    private Labels labels;
    private StartingPoint startingPoint;
    private Time time;
    private Rating rating;
    private double length;
    private Region regions;
    private Skiresort skiresort;

    public TourOrPoi transform() {
	TourOrPoi top = new TourOrPoi();

	top.setId(this.id);
	top.setTitle(this.title);
	top.setRanking(this.ranking);
	// frontendtype must be set before transform runs, since equals is called on it. Any value
	// other than exactly "tour" takes the geometry branch.
	if (this.frontendtype.equals("tour")) {
	    top.setType(this.frontendtype);
	    if (this.startingPoint == null) {
		top.setLatitude(0);
		top.setLongitude(0);
	    } else {
		top.setLatitude(this.startingPoint.getLat());
		top.setLongitude(this.startingPoint.getLon());
	    }
	    top.setLength(this.length);
	    if (this.time == null) {
		top.setTime(0);
	    } else {
		top.setTime(this.time.getMin());
	    }
	    if (this.rating != null) {
	    	top.setDifficulty(this.rating.getDifficulty());
	    }
	} else {
	    top.setType(this.frontendtype);
	    if (this.skiresort != null) {
		top.setSkiresort(this.skiresort);
	    }
	    if (this.geometry != null) {
		// Scans for the first comma: for "11.5,47.2" k stops at 4, which gives longitude 11.5 and
		// latitude 47.2. A geometry without a comma runs charAt past the end and throws
		// StringIndexOutOfBoundsException, which transform does not catch.
		int k = 0;
		while (this.geometry.charAt(k) != ',') {
		    k++;
		}
		double longitude = Double.valueOf(this.geometry.substring(0, k));
		double latitude = Double.valueOf(this.geometry.substring(k + 1,
			this.geometry.length()));
		top.setLatitude(latitude);
		top.setLongitude(longitude);
	    } else {
		top.setLatitude(0);
		top.setLongitude(0);
	    }

	}
	// The favicon id is set only when meta, source, favicon and id are all non-null.
	if (this.meta != null) {
	    Source source = this.meta.getSource();
	    if (source != null) {
		Favicon logo = source.getFavicon();
		if (logo != null) {
		    if (logo.getId() != null) {
			top.setFavicon(logo.getId());
		    }
		}
	    }
	}

	if (this.labels != null) {
	    // Without labels, setTop is not called at all.
	    top.setTop(this.labels.isTop());
	}

	if (this.category != null) {
	    top.setCategoryid(this.category.getId());
	    if (this.category.getIconMapUrl() != null) {
		String iconMapUrl = this.category.getIconMapUrl();
		try {
		    // Takes the file name after the last slash and cuts it at its first dot, so
		    // "a/b/bike.png" gives "bike". With no slash the whole URL is used. With no dot,
		    // indexOf returns -1 and substring throws; the trace is printed and no icon name is
		    // set.
		    String mapUrlSubString = iconMapUrl.substring(iconMapUrl.lastIndexOf('/')+1);
		    String iconName = mapUrlSubString.substring(0, (mapUrlSubString.indexOf('.')));
		    top.setIconName(iconName);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }

	}

	if (this.primaryImage != null) {
	    top.setImageid(this.primaryImage.getId());
	}

	// get all regions and save ids only
	if (this.regions != null) {
	    // The regions field is one Region wrapping a list. Null ids are skipped, and a present
	    // wrapper with a null list still sets an empty list on the result.
	    ArrayList<Region> region = this.regions.getRegion();
	    ArrayList<String> regionIds = new ArrayList<String>();
	    if (region != null) {
		for (Region r : region) {
		    String id = r.getId();
		    if (id != null) {
			regionIds.add(r.getId());
		    }
		}
	    }
	    top.setRegions(regionIds);
	}

	// Copied for both types; as a primitive it is false unless set.
	top.setLinkSuggested(this.linkSuggested);

	return top;
    }

    public String getTitle() {
	return title;
    }

    public String getId() {
	return id;
    }

    public String getFrontendtype() {
	return frontendtype;
    }

    public double getRanking() {
	return ranking;
    }

    public void setRanking(double ranking) {
	this.ranking = ranking;
    }

    public Category getCategory() {
	return category;
    }

    public PrimaryImage getPrimaryImage() {
	return primaryImage;
    }

    public String getGeometry() {
	return geometry;
    }

    public StartingPoint getStartingPoint() {
	return startingPoint;
    }

    public Time getTime() {
	return time;
    }

    public Rating getRating() {
	return rating;
    }

    public double getLength() {
	return length;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public void setId(String id) {
	this.id = id;
    }

    public void setFrontendtype(String frontendtype) {
	this.frontendtype = frontendtype;
    }

    public void setCategory(Category category) {
	this.category = category;
    }

    public void setPrimaryImage(PrimaryImage primaryImage) {
	this.primaryImage = primaryImage;
    }

    public void setGeometry(String geometry) {
	this.geometry = geometry;
    }

    public void setStartingPoint(StartingPoint startingPoint) {
	this.startingPoint = startingPoint;
    }

    public void setTime(Time time) {
	this.time = time;
    }

    public void setRating(Rating rating) {
	this.rating = rating;
    }

    public void setLength(double length) {
	this.length = length;
    }

    public boolean isLinkSuggested() {
	return linkSuggested;
    }

    public Region getRegions() {
	return regions;
    }

    public void setLinkSuggested(boolean linkSuggested) {
	this.linkSuggested = linkSuggested;
    }

    public void setRegions(Region regions) {
	this.regions = regions;
    }

    public Skiresort getSkiresort() {
	return skiresort;
    }

    public void setSkiresort(Skiresort skiresort) {
	this.skiresort = skiresort;
    }

    public Meta getMeta() {
	return meta;
    }

    public void setMeta(Meta meta) {
	this.meta = meta;
    }

    public Labels getLabels() {
	return labels;
    }

    public void setLabels(Labels labels) {
	this.labels = labels;
    }

}
