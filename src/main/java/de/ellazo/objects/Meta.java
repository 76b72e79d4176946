/*
 * The nested Date hides java.util.Date within this class, so getDate returns Meta.Date, and
 * lastModified stays an unparsed string.
 */
package de.ellazo.objects;

/**
 * Author, source and dates of a content object or image.
 */
public class Meta {
	private String author;
	private Source source;
	private Date date;

	public String getAuthor() {
		return author;
	}

	public Source getSource() {
		return source;
	}

	public Date getDate() {
		return date;
	}

	public static class Date {
		private String lastModified; // ISO "yyyy-MM-dd..."

		public String getLastModified() {
			return lastModified;
		}
	}
}
