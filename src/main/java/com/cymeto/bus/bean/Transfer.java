/*
 * Groups one transfer plan: its counts and name go through setters, while its legs are added to
 * the list getItems returns, which starts empty and has no setter.
 */
package com.cymeto.bus.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个换乘方案：换乘次数、经过站数、各段乘车线路及方案名称
 */
public class Transfer {
	private int times;
	private int stations;
	private List<Line> items = new ArrayList<Line>();
	private String plan;

	public void setTimes(int times) {
		this.times = times;
	}

	public void setStations(int stations) {
		this.stations = stations;
	}

	public List<Line> getItems() {
		return items;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}
}
