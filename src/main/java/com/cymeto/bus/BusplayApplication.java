/*
 * Holds process-wide app state: on start it installs the crash log handler and rebuilds the
 * current city's ServiceADD from private shared preferences, and setServiceADD stamps today's date
 * and writes every field back under the same keys. Lines, stations, ad info and version live only
 * in memory. Other code can post a Message to msgHandler, and its obj is shown as a custom toast.
 * setClockSite starts ClockService once, while the isClose flag is still true.
 */
package com.cymeto.bus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.bus.activity.utils.ClockService;
import com.cymeto.bus.bean.ClockSite;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BusplayApplication extends Application {

	private ServiceADD serviceADD;
	private ClockSite clockSite;
	private List<Line> allLines = new ArrayList<Line>();
	private List<Station> allStations = new ArrayList<Station>();
	private String version;
	private List<Map<String, String>> allAdinfos = new ArrayList<Map<String, String>>();
	/**
	 * True means ClockService has not been started from setClockSite; it goes back to true only
	 * through setClose.
	 */
	private boolean isClose = true;
	private boolean isCityChanged = false;
	/**
	 * One Toast is reused, so each new message replaces the view of the one on screen instead of
	 * queuing another toast.
	 */
	private Toast toast;

	/**
	 * The Handler binds to the looper of the thread that builds the Application, the main thread,
	 * so worker threads can post here to show text on the UI; a null obj prints as "null……".
	 */
	public Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			popToast(getApplicationContext(), msg.obj + "……");
		}

	};

	/**
	 * A fresh view is inflated on every call, but the Toast keeps the context from its first
	 * creation; it shows 200 pixels above the bottom, centred horizontally.
	 */
	public void popToast(Context context, String msg) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.app_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.toast_message);
		textView.setText(msg);
		if (toast == null)
			toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These keys must match the ones written in setServiceADD; on first launch strings read as
		// null, ids and coordinates as 0, and distance defaults to 1000.
		SharedPreferences set = getSharedPreferences(Constants.CONFIG, MODE_PRIVATE);
		// 初始化崩溃提示log
		Thread.setDefaultUncaughtExceptionHandler(LogUtil.getInstance().init(
				this));

		// serviceADD is non-null from here on, even when no city was ever saved.
		this.serviceADD = new ServiceADD();
		serviceADD.setName(set.getString("city_name", null));
		serviceADD.setWs(set.getString("ws", null));
		serviceADD.setStrsvr(set.getString("strsvr", null));
		serviceADD.setId(set.getInt("cid", 0));
		serviceADD.setArea(set.getString("city", null));

		serviceADD.setBusplay_addr(set.getString(
				"busplay_addr", null));
		serviceADD.setCode(set.getInt("city_code", 0));
		serviceADD.setCity_lat(set.getFloat("city_lat", 0));
		serviceADD.setCity_lng(set.getFloat("city_lng", 0));
		serviceADD.setDate(set.getString("date", null));
		serviceADD.setDistance(set.getInt("distance",
				1000));

	}

	/**
	 * 获取正在使用的城市信息
	 */
	public ServiceADD getServiceADD() {
		return serviceADD;
	}

	/**
	 * 设置当前城市信息 保存在共享参数中
	 * 
	 * @param serviceADD
	 */
	public void setServiceADD(ServiceADD serviceADD) {
		this.serviceADD = serviceADD;
		// The date is formatted as year-month-day, for example 2-digit month and day, and written
		// onto the caller's object itself.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new Date().getTime());
		serviceADD.setDate(date);

		SharedPreferences setF = getSharedPreferences(Constants.CONFIG, MODE_PRIVATE);
		SharedPreferences.Editor editor = setF.edit();
		editor.putString("city_name", serviceADD.getName());
		editor.putInt("cid", serviceADD.getId());

		editor.putString("ws", serviceADD.getWs());
		editor.putString("strsvr", serviceADD.getStrsvr());
		editor.putString("busplay_addr",
				serviceADD.getBusplay_addr());
		editor.putInt("city_code", serviceADD.getCode());
		editor.putFloat("city_lat",
				serviceADD.getCity_lat());
		editor.putFloat("city_lng",
				serviceADD.getCity_lng());
		editor.putString("date", serviceADD.getDate());
		editor.putString("city", serviceADD.getArea());
		editor.putInt("distance",
				serviceADD.getDistance());
		// commit writes synchronously, so the calling thread waits for the disk write to finish.
		editor.commit();
	}

	public boolean getCityChanged() {
		return isCityChanged;
	}

	/**
	 * 当更换城市时设置改属性为true 默认为false
	 * 
	 * @param isCityChanged
	 */
	public void setCityChanged(boolean isCityChanged) {
		this.isCityChanged = isCityChanged;
	}

	/**
	 * 获取后台界面是否打开的标志
	 * 
	 * @return 默认为true
	 */
	public boolean isClose() {
		return isClose;
	}

	/**
	 * 设置后台界面是否打开的标志
	 * 
	 * @param isClose
	 */
	public void setClose(boolean isClose) {
		this.isClose = isClose;
	}

	/**
	 * 设置clockSite 如果后台未开启 则开启后台
	 * 
	 * @param clockSite
	 */
	public void setClockSite(ClockSite clockSite) {
		this.clockSite = clockSite;
		// A null site is stored but neither starts nor stops the service; with isClose already
		// false, a new site only replaces the reference.
		if (isClose && (clockSite != null)) {
			Intent intent = new Intent(this, ClockService.class);
			startService(intent);
			isClose = false;
		}
	}

	public ClockSite getClockSite() {
		return clockSite;
	}

	/**
	 * 所有的线路信息
	 * 
	 * @return {@code allLines}
	 */
	public List<Line> getAllLines() {
		return allLines;
	}

	/**
	 * 设置所有的线路信息
	 * 
	 * @param allLines
	 */
	public void setAllLines(List<Line> allLines) {
		// The caller's list is stored as is, so later changes made through either reference are
		// seen by both.
		this.allLines = allLines;
	}

	/**
	 * 所有的station信息
	 * 
	 * @return {@code allStations}
	 */
	public List<Station> getAllStations() {
		return allStations;
	}

	/**
	 * 设置所有的station信息
	 * 
	 * @param allStations
	 */
	public void setAllStations(List<Station> allStations) {
		this.allStations = allStations;
	}

	/**
	 * 获取当前客户端版本号
	 * 
	 * @return 版本号
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 保存版本号
	 * 
	 * @param version
	 *            版本号
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 所有广告信息
	 */
	public List<Map<String, String>> getAllAdinfos() {
		return allAdinfos;
	}

	/**
	 * 设置所有广告
	 * 
	 * @param allAdinfos
	 */
	public void setAllAdinfos(List<Map<String, String>> allAdinfos) {
		this.allAdinfos = allAdinfos;
	}

}
