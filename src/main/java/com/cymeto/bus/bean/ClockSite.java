/*
 * Plain data holder for a site on a clock line, with getters and setters for each field, that
 * Android can pass between components through a Parcel. writeToParcel and CREATOR.createFromParcel
 * must handle the same fields in the same order, because a Parcel carries no field names. The type
 * field is left out of both, so a copy rebuilt from a parcel has type 0.
 */
package com.cymeto.bus.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ClockSite implements Parcelable {
	private int type;
	private int waitId;
	private String waitName;
	private int index;
	private int state;
	private int clockLineId;
	private String clockLineName;
	private int firstStationId;
	private String section;

	/**
	 * Rebuilds a site by reading values in exactly the order writeToParcel writes them: waitId,
	 * waitName, index, state, clockLineId, clockLineName, firstStationId, section. Adding a field
	 * means adding a read here and a write there at the same position, or every later value
	 * shifts.
	 */
	public static final Parcelable.Creator<ClockSite> CREATOR = new Parcelable.Creator<ClockSite>() {

		@Override
		public ClockSite createFromParcel(Parcel source) {
			ClockSite site = new ClockSite();
			site.waitId = source.readInt();
			site.waitName = source.readString();
			site.index = source.readInt();
			site.state = source.readInt();
			site.clockLineId = source.readInt();
			site.clockLineName = source.readString();
			site.firstStationId = source.readInt();
			site.section = source.readString();
			return site;
		}

		@Override
		public ClockSite[] newArray(int size) {
			return new ClockSite[size];
		}
	};

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getWaitId() {
		return waitId;
	}

	public void setWaitId(int waitId) {
		this.waitId = waitId;
	}

	public String getWaitName() {
		return waitName;
	}

	public void setWaitName(String waitName) {
		this.waitName = waitName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getClockLineId() {
		return clockLineId;
	}

	public void setClockLineId(int clockLineId) {
		this.clockLineId = clockLineId;
	}

	public String getClockLineName() {
		return clockLineName;
	}

	public void setClockLineName(String clockLineName) {
		this.clockLineName = clockLineName;
	}

	public int getFirstStationId() {
		return firstStationId;
	}

	public void setFirstStationId(int firstStationId) {
		this.firstStationId = firstStationId;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(waitId);
		dest.writeString(waitName);
		dest.writeInt(index);
		dest.writeInt(state);
		dest.writeInt(clockLineId);
		dest.writeString(clockLineName);
		dest.writeInt(firstStationId);
		dest.writeString(section);
	}

}
