/*
 * Holds a single minute count, read through getMin by WebTourOrPoi.transform.
 */
package de.ellazo.objects;

public class Time {
	private int min;

	public int getMin() {
		return min;
	}
}
