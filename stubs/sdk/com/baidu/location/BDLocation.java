/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix with its city name and city code.
 */
package com.baidu.location;

public class BDLocation {

	/** The location type of a GPS fix. */
	public static final int TypeGpsLocation = 61;

	private final double latitude;
	private final double longitude;
	private final String city;
	private final String cityCode;

	public BDLocation(double latitude, double longitude, String city, String cityCode) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.cityCode = cityCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public int getLocType() {
		return TypeGpsLocation;
	}
}
