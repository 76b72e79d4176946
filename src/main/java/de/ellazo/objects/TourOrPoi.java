/*
 * Serves as the list entry for tours and POIs, with enough data to list them and place them on a
 * map. Identity rests on id alone: equals and hashCode agree on it, so sets and maps treat entries
 * with the same id as one even when title or position differ. Position comes out as LatLng or as
 * integer micro-degrees, and the stored track name derives from the title.
 */
package de.ellazo.objects;

import com.google.android.gms.maps.model.LatLng;

import de.ellazo.clustering.IClusterable;
import de.ellazo.clustering.LatLngE6;

import java.util.ArrayList;

/**
 * A tour or POI as kept in the category and merkzettel lists. Field names are the JSON keys of
 * those files. Two objects are equal when their ids are.
 */
public class TourOrPoi implements IClusterable {
	private String id;
	private String title;
	private String type;
	private String categoryid;
	private String imageid;
	private String iconName;
	private String favicon;
	private double latitude;
	private double longitude;
	private double length;
	private double ranking;
	private int time;
	private int difficulty;
	private boolean top;
	private ArrayList<String> regions;
	private Skiresort skiresort;
	private boolean linkSuggested;
	/**
	 * Transient, so Gson and Java serialization skip these view flags; entries read back from
	 * stored lists start with both false.
	 */
	private transient boolean checkedInListView;
	private transient boolean savedOffline;

	public LatLng asLatLng() {
		return new LatLng(latitude, longitude);
	}

	public LatLngE6 asLatLngE6() {
		// The casts truncate toward zero: 12.3456789 becomes 12345678 and -1.2345678 becomes
		// -1234567.
		return new LatLngE6((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	/**
	 * The file base name under which a GPX track and its folder are stored.
	 */
	public String generateFilename() {
		// Delegates with the title, so renaming an entry changes the name this returns; a null
		// title is passed on as it is.
		return DetailedTourOrPoi.generateFilename(title);
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also accepts subclasses, so a subclass instance with the same id counts as
		// equal; null never does.
		if (!(o instanceof TourOrPoi))
			return false;
		String otherId = ((TourOrPoi) o).id;
		// Two entries that both lack an id count as equal, so only one of them stays in a set.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Returning 0 for a null id keeps this in line with equals.
		return id == null ? 0 : id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public String getImageid() {
		return imageid;
	}

	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getRanking() {
		return ranking;
	}

	public void setRanking(double ranking) {
		this.ranking = ranking;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public ArrayList<String> getRegions() {
		return regions;
	}

	public void setRegions(ArrayList<String> regions) {
		this.regions = regions;
	}

	public Skiresort getSkiresort() {
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort) {
		this.skiresort = skiresort;
	}

	/**
	 * No getter for linkSuggested is declared in this class.
	 */
	public void setLinkSuggested(boolean linkSuggested) {
		this.linkSuggested = linkSuggested;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}

	public boolean isSavedOffline() {
		return savedOffline;
	}

	public void setSavedOffline(boolean savedOffline) {
		this.savedOffline = savedOffline;
	}
}
