/*
 * Bundles a resort's open flag with nested General, Snow and Misc groups, all read-only here. A
 * group missing from the data stays null, while a number missing inside a present group reads as
 * 0, so callers check the group first.
 */
package de.ellazo.objects;

/**
 * Ski resort status of a web object: lifts, slopes and snow.
 */
public class Skiresort {
	private boolean opened;
	private General general;
	private Snow snow;
	private Misc misc;

	public boolean isOpened() {
		return opened;
	}

	public General getGeneral() {
		return general;
	}

	public Snow getSnow() {
		return snow;
	}

	public Misc getMisc() {
		return misc;
	}

	/**
	 * Lift counts and slope lengths, total and open.
	 */
	public static class General {
		/**
		 * Open and total values are stored independently; nothing keeps an open figure at or below
		 * its total.
		 */
		private int liftsTotal;
		private int liftsOpen;
		private int lengthTotal;
		private int lengthOpen;

		public int getLiftsTotal() {
			return liftsTotal;
		}

		public int getLiftsOpen() {
			return liftsOpen;
		}

		public int getLengthTotal() {
			return lengthTotal;
		}

		public int getLengthOpen() {
			return lengthOpen;
		}
	}

	/**
	 * Snow depths in cm at the valley (base) and the top, and the last snowfall as ISO date.
	 */
	public static class Snow {
		private int snowfallTotalBase;
		private int snowfallTotalTop;
		private int snowfallBase;
		private int snowfallTop;
		/**
		 * Snow quality and last snowfall stay raw strings; neither is parsed here.
		 */
		private String snowQualityTop;
		private String lastSnowfall;

		public int getSnowfallTotalBase() {
			return snowfallTotalBase;
		}

		public int getSnowfallTotalTop() {
			return snowfallTotalTop;
		}

		public int getSnowfallBase() {
			return snowfallBase;
		}

		public int getSnowfallTop() {
			return snowfallTop;
		}

		public String getSnowQualityTop() {
			return snowQualityTop;
		}

		public String getLastSnowfall() {
			return lastSnowfall;
		}
	}
}
