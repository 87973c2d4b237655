/*
 * Holds a line's data as plain fields behind getters and setters that store and return values as
 * given, with no checks or copying.
 */
package com.cymeto.bus.bean;

import java.util.ArrayList;

/**
 * 线路信息。type为1上行、2下行，未给出时按上行处理；upStations、downStations为两个方向依次经过的站点。
 * 换乘方案中的一段乘车也用本类表示：fromstation上车、tostation下车，start_id、end_id为两站ID。
 */
public class Line {
	private int id;
	private String name;
	private String upRunTime;
	private String downRunTime;
	private double price;
	private boolean isair;
	private String ic_card;
	private String fromstation;
	private String tostation;
	private int stationCount;
	private int distance;
	/**
	 * Starts at 1, so a Line whose direction is never set reads as up; Station keeps its type as a
	 * String, so comparing the two needs a conversion, as between 1 and "1".
	 */
	private int type = 1;
	private int start_id;
	private int end_id;
	private String[] points;
	/**
	 * Both station lists start empty, not null, so a new Line can be iterated or appended to at
	 * once; the getters return these lists themselves, so a caller that adds stations changes this
	 * Line.
	 */
	private ArrayList<Station> upStations = new ArrayList<Station>();
	private ArrayList<Station> downStations = new ArrayList<Station>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUpRunTime() {
		return upRunTime;
	}

	public void setUpRunTime(String upRunTime) {
		this.upRunTime = upRunTime;
	}

	public String getDownRunTime() {
		return downRunTime;
	}

	public void setDownRunTime(String downRunTime) {
		this.downRunTime = downRunTime;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setIsair(boolean isair) {
		this.isair = isair;
	}

	public void setIc_card(String ic_card) {
		this.ic_card = ic_card;
	}

	public String getFromstation() {
		return fromstation;
	}

	public void setFromstation(String fromstation) {
		this.fromstation = fromstation;
	}

	public String getTostation() {
		return tostation;
	}

	public void setTostation(String tostation) {
		this.tostation = tostation;
	}

	public int getStationCount() {
		return stationCount;
	}

	public void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStart_id(int start_id) {
		this.start_id = start_id;
	}

	public int getEnd_id() {
		return end_id;
	}

	public void setEnd_id(int end_id) {
		this.end_id = end_id;
	}

	public void setPoints(String[] points) {
		this.points = points;
	}

	public ArrayList<Station> getUpStations() {
		return upStations;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later edits through either reference
	 * show in both, and passing null makes getUpStations return null; setDownStations behaves the
	 * same way.
	 */
	public void setUpStations(ArrayList<Station> upStations) {
		this.upStations = upStations;
	}

	public ArrayList<Station> getDownStations() {
		return downStations;
	}

	public void setDownStations(ArrayList<Station> downStations) {
		this.downStations = downStations;
	}
}
