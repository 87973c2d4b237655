/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre and/or zoom.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	private final LatLng target;
	private final Float zoom;

	MapStatusUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus apply(MapStatus from) {
		return new MapStatus(target != null ? target : from.target, zoom != null ? zoom : from.zoom);
	}
}
