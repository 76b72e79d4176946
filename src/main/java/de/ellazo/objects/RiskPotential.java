/*
 * The key stays raw text; this class does not interpret it.
 */
package de.ellazo.objects;

/**
 * Risk potential of a tour, JSON "riskPotential":{"key":...}.
 */
public class RiskPotential {
	private String key;

	public String getKey() {
		return key;
	}
}
