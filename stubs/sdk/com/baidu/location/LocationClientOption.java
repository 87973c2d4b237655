/*
 * Stand-in for the Baidu location SDK's LocationClientOption; the stand-in client reads only the
 * scan span.
 */
package com.baidu.location;

/**
 * Stores location request settings; only the scan span has a getter.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	private int scanSpan;
	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private String coorType;
	private boolean needAddress;
	private boolean openGps;

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
