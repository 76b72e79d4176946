/*
 * Mirrors the nested gallery JSON as one list of Image entries, each with id, title and Meta. Only
 * getters exist, so an absent list reads as null, not as an empty list.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * The gallery of a tour or POI, JSON "images":{"image":[...]}.
 */
public class Images {
	private ArrayList<Image> image;

	public ArrayList<Image> getImage() {
		return image;
	}

	public static class Image {
		private String id;
		private String title;
		private Meta meta;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Meta getMeta() {
			return meta;
		}
	}
}
