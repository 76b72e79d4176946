/*
 * Holds one event day with its name, instructor, ability text, an availability count, net and
 * gross prices, VAT rate and start and end dates as ISO strings, all filled through setters. The
 * weekday getters turn those date strings into German weekday names on first request and keep them
 * in weekdayStart and weekdayEnd, so the dates must be set before a weekday is first read.
 */
package de.ellazo.objects;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class StartDay {
	private String startday_ability;
	private int startday_available;
	private String startday_description;
	private String startday_endday_iso;
	private String startday_eventname;
	private String startday_instructor;
	private double startday_price_gross;
	private double startday_price_net;
	private String startday_startday_iso;
	private double startday_vat_percent;
	/**
	 * Caches for the weekday getters; they have no setters and are assigned only inside
	 * getWeekdayStart and getWeekdayEnd.
	 */
	private String weekdayStart;
	private String weekdayEnd;
	
	public String getStartday_ability() {
		return startday_ability;
	}
	public void setStartday_ability(String startday_ability) {
		this.startday_ability = startday_ability;
	}
	public int getStartday_available() {
		return startday_available;
	}
	public void setStartday_available(int startday_available) {
		this.startday_available = startday_available;
	}
	public String getStartday_description() {
		return startday_description;
	}
	public void setStartday_description(String startday_description) {
		this.startday_description = startday_description;
	}
	public String getStartday_endday_iso() {
		return startday_endday_iso;
	}
	public void setStartday_endday_iso(String startday_endday_iso) {
		this.startday_endday_iso = startday_endday_iso;
	}
	public String getStartday_eventname() {
		return startday_eventname;
	}
	public void setStartday_eventname(String startday_eventname) {
		this.startday_eventname = startday_eventname;
	}
	public String getStartday_instructor() {
		return startday_instructor;
	}
	public void setStartday_instructor(String startday_instructor) {
		this.startday_instructor = startday_instructor;
	}
	/**
	 * A stored 12.7 returns 13.7, not a whole number, while 12.5 comes back unchanged because the
	 * test is strict; for -3.7 the fractional part is -0.7, so negative prices never change.
	 */
	public double getStartday_price_gross() {
		// adds one when the fractional part is above one half
		if(startday_price_gross - (int)startday_price_gross>0.5) return startday_price_gross + 1.0;
		return startday_price_gross;
	}
	public void setStartday_price_gross(double startday_price_gross) {
		this.startday_price_gross = startday_price_gross;
	}
	public double getStartday_price_net() {
		return startday_price_net;
	}
	public void setStartday_price_net(double startday_price_net) {
		this.startday_price_net = startday_price_net;
	}
	public String getStartday_startday_iso() {
		return startday_startday_iso;
	}
	public void setStartday_startday_iso(String startday_startday_iso) {
		this.startday_startday_iso = startday_startday_iso;
	}
	public double getStartday_vat_percent() {
		return startday_vat_percent;
	}
	public void setStartday_vat_percent(double startday_vat_percent) {
		this.startday_vat_percent = startday_vat_percent;
	}
	public String getWeekdayStart() {
		// Once the name is cached, later calls to setStartday_startday_iso do not change the
		// returned weekday.
		if(weekdayStart==null || weekdayStart.equals("")) {
			weekdayStart = getWeekday(startday_startday_iso);
		}
		return weekdayStart;
	}
	public String getWeekdayEnd() {
		if(weekdayEnd==null || weekdayEnd.equals("")) {
			// With no end date the method returns null and leaves the cache empty, so an end date
			// set later is still picked up.
			if(startday_endday_iso==null || startday_endday_iso.equals("")) {
				return null;
			}
			else {
				weekdayEnd = getWeekday(startday_endday_iso);
			}
		}
		return weekdayEnd;
	}
	
	private String getWeekday(String ISOdayString) {
		String weekday = null;
		StringBuffer sb = new StringBuffer(ISOdayString);
		// Reads year, month and day from fixed character positions, so the string must begin with
		// a four-digit year, two-digit month and two-digit day, each followed by one separator
		// character that is never checked. Characters after the tenth are ignored, a shorter
		// string throws StringIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException.
		int year = Integer.parseInt(sb.substring(0, 4));
		// Calendar months count from zero, so the month text 03 becomes 2.
		int month = Integer.parseInt(sb.substring(5, 7))-1;
		int day = Integer.parseInt(sb.substring(8, 10));
		Calendar cal = new GregorianCalendar(year, month, day);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Saturday is the fallback branch for any value not matched above it.
		if(dayOfWeek==Calendar.SUNDAY)weekday="Sonntag";
		else if(dayOfWeek==Calendar.MONDAY)weekday="Montag";
		else if(dayOfWeek==Calendar.TUESDAY)weekday="Dienstag";
		else if(dayOfWeek==Calendar.WEDNESDAY)weekday="Mittwoch";
		else if(dayOfWeek==Calendar.THURSDAY)weekday="Donnerstag";
		else if(dayOfWeek==Calendar.FRIDAY)weekday="Freitag";
		else weekday="Samstag";
		return weekday;
	}
}
