/*
 * With no setter, top stays false unless written from outside the class.
 */
package de.ellazo.objects;

/**
 * Labels of a web tour or POI; top marks a recommended one.
 */
public class Labels {
	private boolean top;

	public boolean isTop() {
		return top;
	}
}
