/*
 * Stand-in for the Baidu map SDK's Overlay: keeps its options and visibility, and leaves its map
 * on remove().
 */
package com.baidu.mapapi.map;

public class Overlay {

	private final BaiduMap map;
	private final OverlayOptions options;
	private boolean visible = true;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public OverlayOptions getOptions() {
		return options;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
