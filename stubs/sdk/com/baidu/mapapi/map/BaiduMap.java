/*
 * Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays added to it, its map status and
 * its listeners; it renders nothing. Status updates are applied at once and reported to the
 * status listener; a marker tap is passed on by tapMarker, as the renderer would.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(null, 12f);
	private float maxZoom = 21f;
	private float minZoom = 3f;
	private OnMapStatusChangeListener statusListener;
	private OnMarkerClickListener markerListener;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfiguration myLocationConfiguration;

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		overlays.add(overlay);
		return overlay;
	}

	public List<Overlay> addOverlays(List<OverlayOptions> options) {
		List<Overlay> added = new ArrayList<Overlay>();
		for (OverlayOptions option : options) {
			added.add(addOverlay(option));
		}
		return added;
	}

	/** The overlays on the map now, in the order they were added. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	public void clear() {
		for (Overlay overlay : getOverlays()) {
			overlay.remove();
		}
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus next = update.apply(status);
		float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
		status = new MapStatus(next.target, zoom);
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(status);
			statusListener.onMapStatusChange(status);
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	/** Without a renderer there is no animation: the update is applied at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	/** A tap on a marker, as the renderer reports it. */
	public boolean tapMarker(Marker marker) {
		return markerListener != null && markerListener.onMarkerClick(marker);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}
}
