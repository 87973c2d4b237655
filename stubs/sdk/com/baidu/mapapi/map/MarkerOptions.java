/*
 * Stand-in for the Baidu map SDK's MarkerOptions: a point marker's position, icon and extra info.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	public enum MarkerAnimateType {
		none, drop, grow
	}

	private LatLng position;
	private BitmapDescriptor icon;
	private Bundle extraInfo;
	private float anchorX = 0.5f;
	private float anchorY = 1f;
	/**
	 * This stub only stores zIndex, draggable and animateType, whereas the Baidu SDK uses them to
	 * stack, drag and animate the marker.
	 */
	private int zIndex;
	private boolean draggable;
	private MarkerAnimateType animateType = MarkerAnimateType.none;

	@Override
	Overlay createOverlay(BaiduMap map) {
		return new Marker(map, this);
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public MarkerOptions extraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public MarkerOptions anchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions animateType(MarkerAnimateType animateType) {
		this.animateType = animateType;
		return this;
	}
}
