/*
 * Carries one served city's settings as plain fields whose getters and setters store values as
 * given, without parsing or checks; date stays a String, and the numeric fields stay zero until
 * set.
 */
package com.cymeto.bus.bean;

/**
 * 服务城市信息：城市名称、服务地址和城市坐标
 */
public class ServiceADD {
	private String name;
	private String ws;
	private String strsvr;
	private int id;
	private String area;
	private String busplay_addr;
	private int code;
	/**
	 * Coordinates are floats: near 120 degrees a float steps by 2^-17, about 8e-6 degrees or under
	 * a metre, while Station and Vehicle keep theirs as doubles.
	 */
	private float city_lat;
	private float city_lng;
	private String date;
	private int distance;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}

	public String getStrsvr() {
		return strsvr;
	}

	public void setStrsvr(String strsvr) {
		this.strsvr = strsvr;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getBusplay_addr() {
		return busplay_addr;
	}

	public void setBusplay_addr(String busplay_addr) {
		this.busplay_addr = busplay_addr;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public float getCity_lat() {
		return city_lat;
	}

	public void setCity_lat(float city_lat) {
		this.city_lat = city_lat;
	}

	public float getCity_lng() {
		return city_lng;
	}

	public void setCity_lng(float city_lng) {
		this.city_lng = city_lng;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
