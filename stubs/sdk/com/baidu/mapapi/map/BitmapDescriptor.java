/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: the bitmap a marker shows.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The drawable it was made from, or 0 for one made from a view. */
	public int getResourceId() {
		return resourceId;
	}
}
