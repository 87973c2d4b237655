/*
 * Holds one vehicle's live figures as plain fields with getters and setters that store values as
 * given; nothing here ties lastStation, rat, count and distance to one another or checks their
 * ranges.
 */
package com.cymeto.bus.bean;

/**
 * 车辆实时信息：上一站序号、到下一站的比例、速度、距候车站的站数和米数，以及经纬度和车头方向
 */
public class Vehicle {
	private int id;
	private float distance;
	private int lastStation;
	private float rat;
	private int count;
	private float speed;
	private int angle;
	/**
	 * Coordinates are doubles, unlike the floats ServiceADD uses for a city's centre, so copying
	 * one into the other loses precision.
	 */
	private double lat;
	private double lng;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getLastStation() {
		return lastStation;
	}

	public void setLastStation(int lastStation) {
		this.lastStation = lastStation;
	}

	public float getRat() {
		return rat;
	}

	public void setRat(float rat) {
		this.rat = rat;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
