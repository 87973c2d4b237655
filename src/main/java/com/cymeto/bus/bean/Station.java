/*
 * Carries one station between Android components through Parcelable: writeToParcel writes the
 * seven fields in a fixed order, and CREATOR's createFromParcel builds a new Station and reads
 * them back in that same order.
 */
package com.cymeto.bus.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 站点信息。type为"1"上行、"2"下行；index为站点在轨迹图中的位置。
 */
public class Station implements Parcelable {
	private int id;
	private String name;
	private String type;
	private double lat_true;
	private double lon_true;
	private int distance;
	private int index;

	/**
	 * Android finds a Parcelable's creator through this public static final field named CREATOR,
	 * so renaming it or making it non-static stops Stations being read back from Intents and
	 * Bundles.
	 */
	public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {

		@Override
		public Station createFromParcel(Parcel source) {
			// 读取顺序与writeToParcel写入顺序一致
			Station station = new Station();
			station.id = source.readInt();
			station.name = source.readString();
			station.type = source.readString();
			station.lat_true = source.readDouble();
			station.lon_true = source.readDouble();
			station.distance = source.readInt();
			station.index = source.readInt();
			return station;
		}

		@Override
		public Station[] newArray(int size) {
			return new Station[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getLat_true() {
		return lat_true;
	}

	public void setLat_true(double lat_true) {
		this.lat_true = lat_true;
	}

	public double getLon_true() {
		return lon_true;
	}

	public void setLon_true(double lon_true) {
		this.lon_true = lon_true;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int describeContents() {
		// Zero because none of the written fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field added, removed or moved here needs the same change in createFromParcel;
		// otherwise each later read takes bytes meant for another field, so that name would be
		// read where type was written.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeDouble(lat_true);
		dest.writeDouble(lon_true);
		dest.writeInt(distance);
		dest.writeInt(index);
	}
}
