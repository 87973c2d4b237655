/*
 * Stand-in for the Baidu map SDK (a map renderer, not served here): SDKInitializer keeps the
 * application context, which BitmapDescriptorFactory.fromResource reads resources from.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	public static void initialize(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getContext() {
		return context;
	}
}
