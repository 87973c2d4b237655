/*
 * Stand-in for the Baidu map SDK's PolylineOptions: a line through points, with width and colour.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;
	private int width;
	private int color;
	private int zIndex;

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
