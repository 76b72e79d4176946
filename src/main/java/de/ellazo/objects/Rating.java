/*
 * Stores read-only int ratings. A missing key also leaves 0, so it cannot be told apart from not
 * rated, and nothing here checks the stated ranges.
 */
package de.ellazo.objects;

/**
 * Ratings of a web tour: difficulty 1..3, the others 1..6, 0 when not rated.
 */
public class Rating {
	private int difficulty;
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;

	public int getDifficulty() {
		return difficulty;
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
}
