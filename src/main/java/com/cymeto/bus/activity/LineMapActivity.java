/*
 * Shows one bus line on a Baidu map, with its route, its stations and live vehicle positions.
 * onCreate reads the line, stations and centre point from the intent and calls searchAnchors.
 * LineAnchorsTask fetches the route points and draws them as a polyline. It then centres and zooms
 * the map, draws the stations and starts a timer. The timer posts a GetVehicleTask every five
 * seconds, and each reply replaces all vehicle markers. A map-status listener shows station
 * markers at zoom 16 or closer and hides them further out. onDestroy stops the timer and nulls
 * mMapView so that late replies are dropped.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.bean.Vehicle;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 地图实时显示车辆信息
 */
public class LineMapActivity extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BusplayApplication application;
	private TextView lable;
	private String lineName;
	private String stationName;
	/**
	 * True while the station markers are on screen, so drawStation changes visibility only when
	 * crossing the zoom threshold, not on every map move.
	 */
	private boolean isShow;
	/**
	 * Map centre applied once the route has loaded, taken from the "lat" and "lon" extras.
	 */
	private double lat;
	private double lon;
	private int lineId;
	private ServiceADD serviceADD;
	private Timer realTime;
	private TimerTask timerTask;
	/**
	 * Comes from the "stations" extra. searchAnchors and the timer task both read element 0, so
	 * the list must not be empty.
	 */
	private List<Station> stationList;
	/**
	 * Markers from the latest vehicle reply. Each successful parse removes them all before adding
	 * the new ones.
	 */
	private List<Overlay> carOver = new ArrayList<Overlay>();
	/**
	 * Stays null until the first time the stations are shown at zoom 16 or closer. After that the
	 * same markers are only shown or hidden, never rebuilt.
	 */
	private List<Overlay> stationOver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		application = (BusplayApplication) getApplicationContext();
		setContentView(R.layout.activity_line_map);
		serviceADD = application.getServiceADD();
		// Every value below comes from the Constants.DATA bundle, so starting this screen without
		// that bundle fails here.
		Bundle bundle = getIntent().getBundleExtra(Constants.DATA);
		lineId = bundle.getInt(Constants.LINE_ID);
		lineName = bundle.getString(Constants.LINE_NAME);
		stationName = bundle.getString(Constants.STATION_NAME);
		stationList = bundle.getParcelableArrayList("stations");
		lat = bundle.getDouble("lat");
		lon = bundle.getDouble("lon");
		lable = (TextView) findViewById(R.id.alm_lable);
		lable.setText(lineName);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 设置地图状态监听，地图状态变化结束后按缩放级别显示或隐藏站点
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChangeStart(MapStatus status) {
			}

			public void onMapStatusChange(MapStatus status) {
			}

			public void onMapStatusChangeFinish(MapStatus status) {
				drawStation();
			}
		});
		// The route request is started last, after the map and listener exist, because its reply
		// draws on mBaiduMap.
		searchAnchors();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		mMapView.onDestroy();
		// Setting this to null makes the tasks drop any reply that arrives after the map is
		// destroyed.
		mMapView = null;
		// The timer is stopped after the map is destroyed. A reply still in flight is then ignored
		// because mMapView is already null.
		super.onDestroy();
		// 停止循环查询
		stopDrawTimer();
	}

	/**
	 * 根据线路查询所有站点,并画出路线
	 */
	public void searchAnchors() {
		StringBuilder param = new StringBuilder();
		param.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		param.append("<root><strsvr>").append(serviceADD.getStrsvr());
		param.append("</strsvr><uid>00</uid><pwd>00</pwd><lineid>");
		// The id of the first station in the list is sent in the type element.
		param.append(lineId).append("</lineid><type>").append(stationList.get(0).getId());
		param.append("</type></root>");
		new LineAnchorsTask().execute(param.toString());
	}

	/**
	 * 绘制站点
	 */
	public void drawStation() {
		View view = LayoutInflater.from(application).inflate(R.layout.map_flag, null);
		TextView name = (TextView) view.findViewById(R.id.station_name);
		// For example, zoom 15.5 hides shown markers and zoom 16 shows them. Repeated calls on the
		// same side of the threshold do nothing, because of isShow.
		if (mBaiduMap.getMapStatus().zoom >= 16) {
			// 站点当前未显示
			if (!isShow) {
				// 站点覆盖物已存在，直接显示
				if (stationOver != null) {
					for (Overlay over : stationOver) {
						over.setVisible(true);
					}
				} else {
					List<OverlayOptions> options = new ArrayList<OverlayOptions>();
					for (Station station : stationList) {
						// One inflated view is reused for all stations. It is safe because
						// fromView snapshots the view into a bitmap on each pass before the next
						// station's text is set.
						name.setText(station.getName());
						// The station named in the intent is labelled red, and all other stations
						// use the primary colour.
						if (station.getName().equals(stationName)) {
							name.setTextColor(Color.RED);
						} else {
							name.setTextColor(this.getResources().getColor(R.color.color_primary));
						}
						BitmapDescriptor bd = BitmapDescriptorFactory.fromView(view);
						// 位置
						LatLng latLng = new LatLng(station.getLat_true(), station.getLon_true());
						// 更多额外信息
						Bundle bundle = new Bundle();
						bundle.putInt("stationId", station.getId());
						bundle.putString("stationName", station.getName());
						bundle.putDouble("lat", station.getLat_true());
						bundle.putDouble("lng", station.getLon_true());
						// 将图标添加到地图上
						OverlayOptions oo = new MarkerOptions().extraInfo(bundle).position(latLng).icon(bd).anchor(0.5f, 0f)
								.zIndex(9).animateType(MarkerOptions.MarkerAnimateType.grow).draggable(true);
						options.add(oo);
					}
					// 添加到覆盖物图层
					stationOver = mBaiduMap.addOverlays(options);
				}
				isShow = true;
			}
		} else {
			if (isShow) {
				// If the map was never zoomed to 16, no markers exist yet, and only the flag is
				// reset.
				if (stationOver != null) {
					for (Overlay over : stationOver) {
						over.setVisible(false);
					}
				}
				isShow = false;
			}
		}
	}

	/***
	 * 画线路
	 */
	private class LineAnchorsTask extends AsyncTask<String, Integer, String> {
		String response;

		@Override
		protected String doInBackground(String... params) {
			// Only the outcome is returned. The reply itself is kept in the response field, which
			// onPostExecute reads on the UI thread.
			String result = Constants.SUCCEED;
			try {
				response = WebServiceUtil.requestService(LineMapActivity.this, serviceADD.getWs(), Constants.REQUEST_ANCHOR,
						params[0], true);
			} catch (Exception e) {
				result = Constants.FAIL;
				Log.i(Constants.LOG_TAG, "根据线路ID请求所有站点出错：" + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mMapView == null)
				return;
			// A failed request ends here without any message. Only a parse error below shows a
			// toast.
			if (result.equals(Constants.SUCCEED) && response != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
				try {
					List<LatLng> latLngs = XmlParse.parserLatLng(inputStream);
					// 画路线
					OverlayOptions ooPolyline = new PolylineOptions().width(10).color(Color.GREEN).zIndex(9).points(latLngs);
					mBaiduMap.addOverlay(ooPolyline);
					// 中心点
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(lat, lon));
					mBaiduMap.setMapStatus(u);
					// 级别
					MapStatusUpdate m = MapStatusUpdateFactory.zoomTo(16f);
					mBaiduMap.setMapStatus(m);
					// This call draws the stations for the zoom just set. If the status-change
					// listener also fires, isShow stops the markers being added twice.
					drawStation();
					// 开始实时显示车辆
					startDrawTimer();
				} catch (Exception e) {
					Log.i(Constants.CONFIG, "实时请求车辆信息解析：" + e.getMessage());
					application.popToast(LineMapActivity.this, "对不起！查询出错");
				}
			}
		}
	}

	/**
	 * 开始显示车辆信息
	 */
	public void startDrawTimer() {
		// The timer and task are created lazily. stopDrawTimer nulls both, because a cancelled
		// Timer or TimerTask cannot be scheduled again.
		if (realTime == null)
			realTime = new Timer();
		if (timerTask == null)
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// The request is rebuilt on each tick. It sends the line id and the first
					// station's id as wait_stationid.
					StringBuilder param = new StringBuilder();
					param.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>");
					param.append("\r\n<strsvr>").append(serviceADD.getStrsvr()).append("</strsvr>");
					param.append("\r\n<uid>00</uid>");
					param.append("\r\n<pwd>00</pwd>");
					param.append("\r\n<line_id>").append(lineId).append("</line_id>");
					param.append("\r\n<wait_stationid>").append(stationList.get(0).getId()).append("</wait_stationid>");
					param.append("\r\n</root>");
					new GetVehicleTask().execute(param.toString());
				}
			};
		// 周期性执行查询计时器任务
		if (realTime != null && timerTask != null)
			realTime.schedule(timerTask, 1000, 5 * 1000);
	}

	/**
	 * 停止显示车辆
	 */
	public void stopDrawTimer() {
		if (realTime != null) {
			realTime.cancel();
			realTime = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * 异步线程实时显示车辆
	 */
	class GetVehicleTask extends AsyncTask<String, Integer, String> {
		String response;

		@Override
		protected String doInBackground(String... params) {
			String result = Constants.SUCCEED;
			try {
				response = WebServiceUtil.requestService(LineMapActivity.this, serviceADD.getWs(), Constants.REQUEST_VEHICLES,
						params[0], false);
			} catch (Exception e) {
				result = Constants.FAIL;
				Log.i(Constants.CONFIG, "实时请求车辆定位信息出错：" + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mMapView == null)
				return;
			if (result.equals(Constants.SUCCEED) && response != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
				try {
					// Parsing comes before removal. A reply that fails to parse leaves the
					// previous vehicle markers in place, while an empty but valid list clears them
					// all.
					List<Vehicle> vehicles = XmlParse.parseVehicleInfo(inputStream);
					if (carOver.size() != 0) {
						for (Overlay o : carOver)
							o.remove();
						carOver.clear();
					}
					for (Vehicle vehicle : vehicles) {
						// 位置
						LatLng latLng = new LatLng(vehicle.getLat(), vehicle.getLng());
						// 图层
						MarkerOptions ooA = new MarkerOptions().position(latLng).zIndex(9).icon(getViewBitmap(vehicle.getAngle()));
						carOver.add(mBaiduMap.addOverlay(ooA));
					}
				} catch (Exception e) {
					Log.i(Constants.CONFIG, "实时请求车辆信息解析：" + e.getMessage());
				}
			}
		}
	}

	/**
	 * 车头方向的位图
	 * 
	 * @param angle
	 *            : 车头角度[0,360]
	 * 
	 * @return : BitmapDescriptor
	 */
	public BitmapDescriptor getViewBitmap(int angle) {
		// Exact multiples of 90 get their own icon, and the open ranges between them get the
		// in-between icons. For example, 45 gives db and 90 gives d. Values below 0, or 360 and
		// above, such as 360, fall through to p.
		BitmapDescriptor bitmapDescriptor = null;
		if (angle == 0) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.b);
		} else if (angle > 0 && angle < 90) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.db);
		} else if (angle == 90) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.d);
		} else if (angle > 90 && angle < 180) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.dn);
		} else if (angle == 180) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.n);
		} else if (angle > 180 && angle < 270) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.xn);
		} else if (angle == 270) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.x);
		} else if (angle > 270 && angle < 360) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.xb);
		} else {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.p);
		}
		return bitmapDescriptor;
	}

	/**
	 * 返回
	 */
	public void onBackClick(View v) {
		// Closes only this activity, and onDestroy then stops the vehicle timer.
		this.finish();
	}
}
