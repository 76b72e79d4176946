/*
 * Carries one event for display and keeps two date sources apart: setDate feeds only
 * getNextStartDayWinter, while getNextStartDay reads only the startDays list. So an event without
 * a date gives null from the winter getter, and one without matching start days gives an empty
 * string from the other.
 */
package de.ellazo.objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A course or event: summer events come as JSON with start days, winter events from XML with a
 * single date.
 */
public class Event {
	private String id;
	private String title;
	private String category;
	private String subCategory;
	private String description;
	private String shortDescription;
	private String thumbnail; // winter
	private String thumbnailURL; // summer
	private String image;
	private String URL;
	private String date; // winter, "yyyy-MM-dd hh:mm:ss"
	private ArrayList<StartDay> startDays;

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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * The date of a winter event, as set by setDate.
	 */
	public String getNextStartDayWinter() {
		return date;
	}

	public ArrayList<StartDay> getStartDays() {
		return startDays;
	}

	public void setStartDays(ArrayList<StartDay> startDays) {
		this.startDays = startDays;
	}

	/**
	 * The ISO date of the earliest start day from today on, or "" when there is none.
	 */
	public String getNextStartDay() {
		// Locale.US keeps the digits ASCII, so plain string comparison against ISO text works; the
		// default time zone decides which day counts as today.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		String next = "";
		// A null list is treated like an empty one.
		if (startDays != null)
			for (StartDay s : startDays) {
				String iso = s.getStartday_startday_iso();
				// Only the yyyy-MM-dd prefix is tested against today, so a start day earlier today
				// still counts, and values under ten characters are skipped instead of making
				// substring throw. Candidates are then compared in full, and the strict less-than
				// keeps the first of two equal ones.
				if (iso != null && iso.length() >= 10 && iso.substring(0, 10).compareTo(today) >= 0
						&& (next.length() == 0 || iso.compareTo(next) < 0))
					next = iso;
			}
		return next;
	}
}
