/*
 * Stand-in for the Baidu map SDK's Marker: an overlay with the extra info of its options.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Marker extends Overlay {

	Marker(BaiduMap map, MarkerOptions options) {
		super(map, options);
	}

	public Bundle getExtraInfo() {
		return ((MarkerOptions) getOptions()).getExtraInfo();
	}
}
