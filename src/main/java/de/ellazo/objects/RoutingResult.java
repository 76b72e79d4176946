/*
 * Mirrors the routing answer as read-only nested classes: routes hold legs, legs hold steps, and
 * each step carries distance, duration, geometry, timing and start point. With Gson's default
 * naming each field is filled from the key of the same name, so the underscored names must stay as
 * they are. Absent keys leave lists and objects null, so callers check each level.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * The routing engine's answer for one leg, read with Gson; status "OK" means success.
 */
public class RoutingResult {
	private String status;
	private ArrayList<Route> routes;

	public String getStatus() {
		return status;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public static class Route {
		private ArrayList<Leg> legs;

		public ArrayList<Leg> getLegs() {
			return legs;
		}
	}

	public static class Leg {
		private ArrayList<Step> steps;

		public ArrayList<Step> getSteps() {
			return steps;
		}
	}

	/**
	 * One part of a leg with one means of travel; geom is "lon,lat" points separated by spaces.
	 */
	public static class Step {
		/**
		 * Each Value pairs the number, in the unit noted, with text ready to show.
		 */
		private Value distance; // m
		private Value duration; // s
		/**
		 * Points give longitude before latitude, the reverse of Location and LatLng order.
		 */
		private String geom;
		private String travel_mode;
		private String travel_line;
		private Location start_location;
		/**
		 * Clock times are separate hour and minute strings, not numbers.
		 */
		private Clock travel_start;
		private Clock travel_end;
		private Info mentz_info; // public transport steps only

		public Value getDistance() {
			return distance;
		}

		public Value getDuration() {
			return duration;
		}

		public String getGeom() {
			return geom;
		}

		public String getTravel_mode() {
			return travel_mode;
		}

		public String getTravel_line() {
			return travel_line;
		}

		public Location getStart_location() {
			return start_location;
		}

		public Clock getTravel_start() {
			return travel_start;
		}

		public Clock getTravel_end() {
			return travel_end;
		}

		public Info getMentz_info() {
			return mentz_info;
		}
	}

	/**
	 * A connection of public transport: line name and the stops where it is boarded and left.
	 */
	public static class Info {
		private String productName;
		private Stop from;
		private Stop to;

		public String getProductName() {
			return productName;
		}

		public Stop getFrom() {
			return from;
		}

		public Stop getTo() {
			return to;
		}
	}

	/**
	 * A number with its display text, e.g. value 1234 and text "1234m".
	 */
	public static class Value {
		private String text;
		private double value;

		public String getText() {
			return text;
		}

		public double getValue() {
			return value;
		}
	}

	public static class Location {
		/**
		 * Both read 0.0 when absent, which looks like a real point.
		 */
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}

	public static class Clock {
		private String hour;
		private String minute;

		public String getHour() {
			return hour;
		}

		public String getMinute() {
			return minute;
		}
	}

	public static class Stop {
		private String name;
		private String platformName;

		public String getName() {
			return name;
		}

		public String getPlatformName() {
			return platformName;
		}
	}
}
