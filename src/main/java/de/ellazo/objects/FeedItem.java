/*
 * Holds one parsed feed entry: the constructor sets all five values and only getters follow. The
 * Date is kept and returned as the same object that was passed in, so changing it later changes
 * the item.
 */
package de.ellazo.objects;

import java.util.Date;

/**
 * One item of an RSS feed.
 */
public class FeedItem {
	private String title;
	private String link;
	private Date date;
	private String description;
	private String imageUrl;

	public FeedItem(String title, String link, Date date, String description, String imageUrl) {
		this.title = title;
		this.link = link;
		this.date = date;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public Date getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
