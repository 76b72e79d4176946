/*
 * Names a content provider with its URL and a Favicon whose id refers to the logo image; all
 * read-only.
 */
package de.ellazo.objects;

/**
 * Who provided the content.
 */
public class Source {
	private String name;
	private String url;
	private Favicon favicon;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public Favicon getFavicon() {
		return favicon;
	}
}
