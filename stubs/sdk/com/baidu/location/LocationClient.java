/*
 * Stand-in for the Baidu location SDK's LocationClient (a location device and service, not
 * served here). From start() until stop() it hands its listeners, on the main looper, a fix made
 * from the host's last known GPS location every scan span (once when the span is under 1000 ms);
 * the city name and city code come from that Location's extras "city" and "cityCode". No fix,
 * no call.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			deliver();
			if (option.getScanSpan() >= 1000) {
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	private void deliver() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) {
			return;
		}
		Bundle extras = last.getExtras();
		BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude(),
				extras == null ? null : extras.getString("city"),
				extras == null ? null : extras.getString("cityCode"));
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
