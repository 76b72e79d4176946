/*
 * Stores one flag per key, all false unless written from outside, since only getters exist. The
 * class never merges the paired keys, so a caller testing one direction must check both of its
 * keys.
 */
package de.ellazo.objects;

/**
 * Slope directions of a tour; NE/NO, EE/OO and SE/SO are the English and German keys of one direction.
 */
public class Exposition {
	private boolean NN;
	private boolean NE;
	private boolean NO;
	private boolean NW;
	private boolean EE;
	private boolean OO;
	private boolean SE;
	private boolean SO;
	private boolean SS;
	private boolean SW;
	private boolean WW;

	public boolean isNN() {
		return NN;
	}

	public boolean isNE() {
		return NE;
	}

	public boolean isNO() {
		return NO;
	}

	public boolean isNW() {
		return NW;
	}

	public boolean isEE() {
		return EE;
	}

	public boolean isOO() {
		return OO;
	}

	public boolean isSE() {
		return SE;
	}

	public boolean isSO() {
		return SO;
	}

	public boolean isSS() {
		return SS;
	}

	public boolean isSW() {
		return SW;
	}

	public boolean isWW() {
		return WW;
	}
}
