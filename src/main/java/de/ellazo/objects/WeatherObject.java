/*
 * Groups forecast entries by day for one coordinate pair, as six lists of WeatherDay. Callers
 * reach the lists through fixed getters and setters or through getDay and setDay with a day
 * number. Each list starts empty, and the getters hand out the stored list itself, so a caller's
 * changes show up in this object.
 */
package de.ellazo.objects;

import java.util.ArrayList;

public class WeatherObject {
	private double latitude;
	private double longitude;
	private ArrayList<WeatherDay> day1 = new ArrayList<WeatherDay>();
	private ArrayList<WeatherDay> day2 = new ArrayList<WeatherDay>();
	private ArrayList<WeatherDay> day3 = new ArrayList<WeatherDay>();
	private ArrayList<WeatherDay> day4 = new ArrayList<WeatherDay>();
	private ArrayList<WeatherDay> day5 = new ArrayList<WeatherDay>();
	private ArrayList<WeatherDay> day6 = new ArrayList<WeatherDay>();

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public ArrayList<WeatherDay> getDay1() {
		return day1;
	}

	public void setDay1(ArrayList<WeatherDay> day1) {
		this.day1 = day1;
	}

	public ArrayList<WeatherDay> getDay2() {
		return day2;
	}

	public void setDay2(ArrayList<WeatherDay> day2) {
		this.day2 = day2;
	}

	public ArrayList<WeatherDay> getDay3() {
		return day3;
	}

	public void setDay3(ArrayList<WeatherDay> day3) {
		this.day3 = day3;
	}

	public ArrayList<WeatherDay> getDay4() {
		return day4;
	}

	public void setDay4(ArrayList<WeatherDay> day4) {
		this.day4 = day4;
	}

	public ArrayList<WeatherDay> getDay5() {
		return day5;
	}

	public void setDay5(ArrayList<WeatherDay> day5) {
		this.day5 = day5;
	}

	public ArrayList<WeatherDay> getDay6() {
		return day6;
	}

	public void setDay6(ArrayList<WeatherDay> day6) {
		this.day6 = day6;
	}
	
	/**
	 * Numbers 1 to 5 select day1 to day5. Any other value, including 0, 7 or a negative number,
	 * replaces day6, and a null list is stored as given.
	 */
	public void setDay(ArrayList<WeatherDay> day,int dayNumber) {
		if(dayNumber==1) this.day1=day;
		else if(dayNumber==2) this.day2=day;
		else if(dayNumber==3) this.day3=day;
		else if(dayNumber==4) this.day4=day;
		else if(dayNumber==5) this.day5=day;
		else this.day6=day;
	}
	
	/**
	 * Uses the same mapping as setDay, so getDay(0) and getDay(6) both return day6.
	 */
	public ArrayList<WeatherDay> getDay(int dayNumber) {
		return(dayNumber==1 ? this.day1 : dayNumber==2 ? this.day2 : dayNumber==3 ? this.day3 : dayNumber==4 ? this.day4 : dayNumber==5 ? this.day5 : this.day6);
	}
}
