/*
 * Holds the weather values for one forecast entry: temperature, minimum temperature, a weatherChar
 * string, wind speed and wind direction.
 */
package de.ellazo.objects;

public class WeatherDay {
	private double temprature;
	private double tempratureMin;
	private String weatherChar;
	private double wind;
	private String windDirection;
	
	public String getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public double getWind() {
		return wind;
	}

	public void setWind(double wind) {
		this.wind = wind;
	}

	/**
	 * The int temperature is widened to double; the minimum temperature and wind stay 0 and the
	 * wind direction stays null until their setters are called.
	 */
	public WeatherDay(int temprature, String weatherChar) {
		this.temprature = temprature;
		this.weatherChar = weatherChar;
	}

	public WeatherDay() {
		
	}

	public double getTemprature() {
		return temprature;
	}

	public void setTemprature(double temprature) {
		this.temprature = temprature;
	}

	public String getWeatherChar() {
		return weatherChar;
	}

	public void setWeatherChar(String weatherChar) {
		this.weatherChar = weatherChar;
	}

	public double getTempratureMin() {
		return tempratureMin;
	}

	public void setTempratureMin(double tempratureMin) {
		this.tempratureMin = tempratureMin;
	}
}
