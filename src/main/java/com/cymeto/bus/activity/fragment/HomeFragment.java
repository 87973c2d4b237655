/*
 * Home screen of the bus app: it gets the device position from the Baidu location client, asks the
 * configured web service for nearby stations, and shows them in an expandable list where tapping a
 * station fetches the lines through it and tapping a line opens the track diagram. Alongside this
 * it shows an ad WebView, an alarm panel driven by broadcasts, and a banner offering to switch
 * service area when the located city code differs from the current one. onCreate must run first
 * because it caches the application's service settings, alarm site and ads, which every view,
 * request and task reads afterwards. The fields index and subLines are shared between the list
 * click handler and the line-fetch task to track which station row is expanded.
 */
package com.cymeto.bus.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.CityActivity;
import com.cymeto.bus.activity.FavoritesActivity;
import com.cymeto.bus.activity.InitActivity;
import com.cymeto.bus.activity.SearchActivity;
import com.cymeto.bus.activity.SelectInBaiduMapActivity;
import com.cymeto.bus.activity.TrackDiagramActivity;
import com.cymeto.bus.activity.utils.CustomItemAdapter;
import com.cymeto.bus.bean.ClockSite;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private BusplayActivity activity;
	private BusplayApplication application;
	private ClockBroadCast clockBroadCast;
	private TextView editText;
	//首先添加一个标识符
	private double lat = -1;
	/**
	 * Together with lat, -1 means no location fix has arrived yet; the first fix replaces both and
	 * starts an automatic nearby search, and the near button does nothing while both are still -1.
	 */
	private double lng = -1;
	//百度定位客户端
	private LocationClient locationClient;
	private Button city;
	private Button map;
	private Button collect;
	private Button near;
	private ServiceADD serviceADD;
	private CustomItemAdapter adapter;
	/**
	 * Lines last fetched for the station at index, reused when that same station row is collapsed
	 * and expanded again without a new request.
	 */
	private List<Line> subLines = null;
	private ListView itemList;
	private LinearLayout clockView;
	//当前点击的站点
	private Station station;
	/**
	 * Adapter position of the station whose lines were requested or shown, or -1 for none; each
	 * nearby search and each failed line request resets it, so the next station tap issues a fresh
	 * request.
	 */
	private int index = -1;
	private TextView clockLine;
	private TextView clockName;
	private TextView clockSpeed;
	private TextView clockCount;
	private TextView clockDistance;
	private ClockSite clockSite;
	private WebView webView;
	private Map<String, String> mapAd;
	private List<Map<String, String>> adinfos;
	private TextView hint;
	private TextView confirmCity;
	private TextView cancelCity;
	private RelativeLayout relativeLayout;
	private String currentCity;
	/**
	 * Set only by this fragment's location callback, so the banner appears only in the fragment
	 * that detected the change, not merely because the application-wide flag is set.
	 */
	private boolean isCityChanged;
	/**
	 * The handler binds to the thread that constructs the fragment; the location callback posts
	 * here to show the switch-city banner.
	 */
	private Handler setCityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cancel hides the banner but clears neither flag, and the location callback posts
			// only while the application flag is false, so the banner is not offered again after
			// it is dismissed.
			if (application.getCityChanged() && isCityChanged) {
				if (relativeLayout.getVisibility() != View.VISIBLE) {
					relativeLayout.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	/**
	 * 设置所在城市
	 */
	private void setNewCity() {
		// Runs on its own thread because it makes a blocking network request; results reach the
		// user only through application.msgHandler or by starting InitActivity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Boolean flag = false;
				try {
					String response = WebServiceUtil.requestService(
							activity,
							Constants.SERVICE_WS, Constants.REQUEST_SERVICE,
							null, true);
					// A response equal to the NO_NET string is treated as no connectivity and ends
					// the thread before any parsing is attempted.
					if (response.equals(getString(R.string.NO_NET))) {
						application.msgHandler.obtainMessage(0, "请检查网络").sendToTarget();
						return;
					}
					ByteArrayInputStream inputStream = new ByteArrayInputStream(
							response.getBytes());
					// 数据转换
					List<ServiceADD> serviceADDs = XmlParse
							.parseServiceADD(inputStream);
					for (ServiceADD s : serviceADDs) {
						// Matching is by substring and the loop does not stop, so if several areas
						// match, the last one stays set; for example a located city "ABC市" matches
						// area "ABC".
						if (currentCity.contains(s.getArea())) {
							application.setServiceADD(s);
							flag = true;
							Log.i("设置所在城市成功:", s.getArea() + "");
						}
					}
					if (!flag) {
						application.msgHandler.obtainMessage(0, "所在城市暂无可用数据").sendToTarget();
					} else {
						startActivity(new Intent(activity, InitActivity.class));
					}
				} catch (Exception e) {
					Log.i(Constants.CONFIG, "城市请求出错：" + e.getMessage());
					application.msgHandler.obtainMessage(0, "城市请求出错").sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Takes no arguments; all starting state comes from the application in onCreate.
	 */
	public static HomeFragment newInstance()
	{
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A view built again brings a receiver of its own, so the receiver of the last view goes.
		if (clockBroadCast != null)
		{
			activity.unregisterReceiver(clockBroadCast);
		}
		// Listens for the alarm's update, interrupt and clear actions; the receiver is registered
		// on the activity and stays registered until onDestroy.
		clockBroadCast = new ClockBroadCast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_INTERRUPT);
		intentFilter.addAction(Constants.ACTION_UPDATE);
		intentFilter.addAction(Constants.ACTION_CLEAR);
		activity.registerReceiver(clockBroadCast, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// serviceADD is cached once here, so every later request uses it; a service area chosen by
		// setNewCity reaches the application but not this field, which is why setNewCity restarts
		// through InitActivity.
		activity = (BusplayActivity) getActivity();
		application = (BusplayApplication) activity.getApplicationContext();
		serviceADD = application.getServiceADD();
		clockSite = application.getClockSite();
		adinfos = application.getAllAdinfos();
		adapter = new CustomItemAdapter(activity);
		isCityChanged = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Every clickable view below is routed to onClick, which switches on the view id.
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		editText = (TextView) view.findViewById(R.id.fh_et_edit);
		editText.setOnClickListener(this);
		city = (Button) view.findViewById(R.id.fh_bt_city);
		city.setOnClickListener(this);
		map = (Button) view.findViewById(R.id.fh_bt_map);
		map.setOnClickListener(this);
		collect = (Button) view.findViewById(R.id.fh_bt_collect);
		collect.setOnClickListener(this);
		near = (Button) view.findViewById(R.id.fh_bt_near);
		near.setOnClickListener(this);
		hint = (TextView) view.findViewById(R.id.hint);
		itemList = (ListView) view.findViewById(R.id.fh_lv_list_station);
		itemList.setAdapter(adapter);
		itemList.setOnItemClickListener(this);
		relativeLayout = (RelativeLayout) view.findViewById(R.id.rl_setnewcity);
		confirmCity = (TextView) view.findViewById(R.id.confirm_setnewcity);
		confirmCity.setOnClickListener(this);
		cancelCity = (TextView) view.findViewById(R.id.cancel_setnewcity);
		cancelCity.setOnClickListener(this);
		// 增加广告
		webView = (WebView) view.findViewById(R.id.fh_wv_ad);
		webView.getSettings().setAppCacheEnabled(true);
		//设置WebView的缓存模式
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		//加载广告图片
		try {
			// Only the first ad entry is shown; an empty or missing list throws here, the
			// exception is caught, and the WebView stays blank.
			mapAd = adinfos.get(0);
			webView.loadUrl(mapAd.get("imagepath"));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		//点击图片后的 URL 跳转
		WebViewClient webViewClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links tapped inside the ad load in the same WebView, and returning true tells
				// WebView the navigation was handled here.
				webView.loadUrl(url);
				return true;
			}
		};
		webView.setWebViewClient(webViewClient);
		clockView = (LinearLayout) view.findViewById(R.id.clock_view);

		// The alarm panel starts visible only if the application already had an alarm site at
		// creation; an update broadcast can show it later.
		if (clockSite != null)
		{
			clockView.setVisibility(View.VISIBLE);
		} else
		{
			clockView.setVisibility(View.GONE);
		}
		clockView.setOnClickListener(this);
		clockLine = (TextView) view.findViewById(R.id.clock_tv_linename);
		clockName = (TextView) view.findViewById(R.id.clock_tv_station);
		clockSpeed = (TextView) view.findViewById(R.id.clock_tv_speed);
		clockCount = (TextView) view.findViewById(R.id.clock_tv_count);
		clockDistance = (TextView) view.findViewById(R.id.clock_tv_distance);
		//百度定位
		getLocation();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 1 and result code 1 carries a URL under "data", which
		// replaces the ad page.
		if (requestCode == 1 && resultCode == 1)
		{
			String adUrl = data.getStringExtra("data");
			webView.loadUrl(adUrl);
		}
	}

	@Override
	public void onDestroy()
	{
		// Stops the periodic location callbacks and removes the receiver registered in
		// onActivityCreated.
		if (locationClient != null)
		{
			locationClient.stop();
		}
		activity.unregisterReceiver(clockBroadCast);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.clock_view:
				// A tap on the panel with no alarm site does nothing; otherwise flag 4 is passed
				// along with the alarm's line, station, station id and index.
				if (clockSite != null)
				{
					Intent trackIntent = new Intent(activity, TrackDiagramActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt(Constants.FLAG, 4);
					bundle.putString("lineName", clockSite.getClockLineName());
					bundle.putString("stationName", clockSite.getWaitName());
					bundle.putInt("stationId", clockSite.getWaitId());
					bundle.putInt("index", clockSite.getIndex());
					trackIntent.putExtra(Constants.DATA, bundle);
					activity.startActivity(trackIntent);
				}
				break;

			case R.id.fh_et_edit://跳转页面
				startActivity(new Intent(activity, SearchActivity.class));
				break;

			case R.id.fh_bt_city://城市
				Intent cityIntent = new Intent(activity, CityActivity.class);
				cityIntent.putExtra(Constants.FLAG, Constants.ACTIVITY_BUSPLAY);
				startActivity(cityIntent);

				break;
			case R.id.fh_bt_map://地图
				Intent mapIntent = new Intent(activity, SelectInBaiduMapActivity.class);
				activity.startActivity(mapIntent);
				break;

			case R.id.fh_bt_collect://收藏
				Intent favoritesIntent = new Intent(activity, FavoritesActivity.class);
				activity.startActivity(favoritesIntent);
				break;

			case R.id.fh_wv_ad://广告
				break;
			case R.id.fh_bt_near://附近
				// Before the first fix both coordinates are -1, so the near button does nothing.
				if (lat != -1 && lng != -1)
				{
					searchNearStation(new LatLng(lat, lng));
				}
				break;
			case R.id.confirm_setnewcity:
				setNewCity();
				break;
			case R.id.cancel_setnewcity:
				relativeLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * 获取位置
	 */
	public void getLocation()
	{
		// A view built again gets a client of its own, so the client of the last view stops.
		if (locationClient != null)
		{
			locationClient.stop();
		}
		locationClient = new LocationClient(activity);
		LocationClientOption option = new LocationClientOption();
		// Asks for a fix every 2000 ms in bd09ll coordinates with the address included, which is
		// what makes getCity and getCityCode usable in the callback.
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		option.setScanSpan(2000);
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener()
		{
			@Override
			public void onReceiveLocation(BDLocation location)
			{
				// 监听城市是否变化
				if (location != null) {
					// A change is signalled only once: the application flag must still be false,
					// the current service code nonzero, and the located city code present and
					// different; for example service code 315 and a located code "131" differ, so
					// the banner is posted.
					if (!application.getCityChanged() && serviceADD.getCode() != 0 && location.getCityCode() != null&& serviceADD.getCode() != Integer.parseInt(location.getCityCode())) {
						currentCity  = location.getCity();
						isCityChanged = true;
						application.setCityChanged(true);
						Message msg = application.msgHandler.obtainMessage();
						// The message comes from the application handler's pool, but sendMessage
						// retargets it to setCityHandler, so handleMessage above receives it.
						setCityHandler.sendMessage(msg);
					}
					// Only the first fix starts a search; later fixes just refresh the coordinates
					// for the near button.
					if (lat == -1 && lng == -1) {

						lat = location.getLatitude();
						lng = location.getLongitude();
						searchNearStation(new LatLng(lat, lng));
					} else {
						lat = location.getLatitude();
						lng = location.getLongitude();
					}
				}
			}
		});
		locationClient.start();
	}

	/**
	 * 列表项点击
	 *
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Level 1 rows are stations and level 2 rows are lines listed under the expanded station.
		Map<String, Object> clickItem = adapter.getItem(position);
		int level = Integer.parseInt(clickItem.get("KEY_LEVEL").toString());
		switch (level)
		{
			case 1:
				station = new Station();
				station.setId((Integer) clickItem.get("id"));
				station.setName((String) clickItem.get("name"));
				// First tap on any station: store its index and request its lines.
				if (index == -1)
				{
					index = Integer.parseInt(clickItem.get("index").toString());
					getLinesByStationId(clickItem.get("id").toString());
				} else
				{
					// Tapping the expanded station again toggles it using the cached subLines,
					// without a new request.
					if (position == index)
					{
						boolean expanded = (Boolean) (clickItem.get("KEY_EXPANDED"));
						if (!expanded)
						{
							// addChildListData returns the index to keep, and the list scrolls to
							// it.
							index = adapter.addChildListData(subLines, index);
							itemList.setSelection(index);
						} else
						{
							adapter.removeChildListData(index);
						}
					} else
					{
						// Another station was tapped: the previous row is collapsed if open before
						// lines are requested for the new one.
						boolean expanded = (Boolean) (adapter.getItem(index).get("KEY_EXPANDED"));
						if (expanded)
						{
							adapter.removeChildListData(index);
						}
						index = Integer.parseInt(clickItem.get("index").toString());
						getLinesByStationId(clickItem.get("id").toString());
					}
				}
				break;
			case 2:
				Bundle bundle = new Bundle();
				bundle.putInt(Constants.FLAG, 2);
				bundle.putString("lineName", clickItem.get("name").toString());
				// Line rows appear only under a tapped station, and every station tap sets
				// station, so it holds the station these lines belong to.
				bundle.putString("stationName", station.getName());
				Intent intent = new Intent(activity, TrackDiagramActivity.class);
				intent.putExtra(Constants.DATA, bundle);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * 根据经纬度查询附近站点
	 *
	 * @param latLng
	 */
	public void searchNearStation(LatLng latLng)
	{
		// uid and cid both take serviceADD.getId(), pwd is fixed at 00 and cood_type at 1; for
		// example latitude 32.05 becomes <lat>32.05</lat>.
		String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
		inputXML += "\r\n<strsvr>"+serviceADD.getStrsvr()+"</strsvr>";
		inputXML += "\r\n<uid>"+serviceADD.getId()+"</uid>"+"\r\n<pwd>00</pwd>";
		inputXML += "\r\n<cid>"+serviceADD.getId()+"</cid>";
		inputXML += "\r\n<lat>" + latLng.latitude + "</lat>";
		inputXML += "\r\n<lng>" + latLng.longitude + "</lng>";
		inputXML += "\r\n<cood_type>1</cood_type>";
		inputXML += "\r\n</root>";
		new GetstationByLatLngTask().execute(inputXML);
	}

	/**
	 * 根据站点ID查询经过该站点的所有线路
	 *
	 * @param stationId
	 */
	public void getLinesByStationId(String stationId)
	{
		// Same header fields as searchNearStation, followed by only the station id.
		String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
		inputXML += "\r\n<strsvr>"+serviceADD.getStrsvr()+"</strsvr>";
		inputXML += "\r\n<uid>"+serviceADD.getId()+"</uid>"+"\r\n<pwd>00</pwd>";
		inputXML += "\r\n<cid>"+serviceADD.getId()+"</cid>";
		inputXML += "\r\n<station_id>" + stationId + "</station_id>";
		inputXML += "\r\n</root>";
		new GetLinesByStationIDTask().execute(inputXML);
	}

	/**
	 * 根据经纬度查询附近站点
	 */
	class GetstationByLatLngTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the main thread.
		 */
		private String response;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			hint.setText("正在查询……");
			hint.setVisibility(View.VISIBLE);
			itemList.setVisibility(View.GONE);
			// A new station list replaces the rows, so any stored expanded position would no
			// longer point at the right row.
			index = -1;
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				response = WebServiceUtil.requestService(activity, serviceADD.getWs(), Constants.REQUEST_STATION_BY_LATLNG, params[0], true);
			} catch (Exception e)
			{
				Log.i(Constants.LOG_TAG, "附近站点请求：" + e.getMessage());
				// The return value is only a status; the body stays in response, and onPostExecute
				// needs both.
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result.equals(Constants.SUCCEED) && response != null)
			{
				ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
				try
				{
					List<Station> stations = XmlParse.parseStation(inputStream);
					// On a parse error the list stays hidden from onPreExecute and the hint
					// switches to the error text.
					adapter.initMap(stations);
					hint.setVisibility(View.GONE);
					itemList.setVisibility(View.VISIBLE);
				} catch (Exception e)
				{
					hint.setText("查询出错……");
					Log.i(Constants.LOG_TAG, "站点解析出错：" + e.getMessage());
				}
			} else
			{
				// Request failure and a null body both end here, with the list still hidden.
				hint.setText("没有查询结果……");
			}
		}
	}

	/**
	 * 根据站点ID查询经过该站点的所有线路
	 */
	class GetLinesByStationIDTask extends AsyncTask<String, Integer, String>
	{
		private String response;

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				response = WebServiceUtil.requestService(activity, serviceADD.getWs(), Constants.REQUEST_LINE_BY_STATIONID, params[0], true);
			} catch (Exception e)
			{
				Log.i(Constants.LOG_TAG, "根据站点ID请求线路出错：" + e.getMessage());
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The message is obtained up front but sent only for an empty line list or a failed
			// request; parse errors are only logged.
			Message msg = application.msgHandler.obtainMessage();
			if (result.equals(Constants.SUCCEED) && response != null)
			{
				ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
				try
				{
					subLines = XmlParse.parseLine(inputStream);
					if (subLines.size() != 0)
					{
						// Keeps the index returned by the adapter so later taps compare against
						// the updated position.
						index = adapter.addChildListData(subLines, index);
						itemList.setSelection(index);
					} else
					{
						msg.obj = "没有经过本站点的线路，请等待线路更新";
						application.msgHandler.sendMessage(msg);
					}
				} catch (Exception e)
				{
					Log.i(Constants.LOG_TAG, "根据站点ID请求线路解析出错：" + e.getMessage());
					// No lines came, so the next tap on the station fetches them again.
					index = -1;
				}
			} else
			{
				msg.obj = "查询未获得数据";
				application.msgHandler.sendMessage(msg);
				// Resetting lets the next tap on the station request its lines again.
				index = -1;
			}
		}
	}

	/**
	 * 自定义广播接收器
	 */
	class ClockBroadCast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Update shows the panel and picks its background from the FLAG extra, which defaults
			// to true and the alarm drawable; a missing numeric extra displays as -1, and a speed
			// of 25.5 shows as "25.5 km/h".
			if (Constants.ACTION_UPDATE.equals(intent.getAction()))
			{
				if (clockView.getVisibility() == View.GONE)
				{
					clockView.setVisibility(View.VISIBLE);
				}
				boolean flag = intent.getBooleanExtra(Constants.FLAG, true);
				if (flag)
				{
					clockView.setBackgroundResource(R.drawable.mark_alrm);
				} else
				{
					clockView.setBackgroundResource(R.drawable.mark_on);
				}
				// 更新显示
				clockSite = application.getClockSite();
				clockName.setText(intent.getStringExtra(Constants.STATION_NAME));
				clockLine.setText(intent.getStringExtra(Constants.LINE_NAME));
				clockSpeed.setText(intent.getFloatExtra(Constants.BOROADCAST_SPEED, -1) + " km/h");
				clockCount.setText("相距 " + intent.getIntExtra(Constants.BOROADCAST_COUNT, -1) + " 站");
				clockDistance.setText(intent.getFloatExtra(Constants.BOROADCAST_DISTANCE, -1) + " 米");
			} else if (Constants.ACTION_INTERRUPT.equals(intent.getAction()))
			{
				// Interrupt changes only the background and leaves the figures as they were.
				clockView.setBackgroundResource(R.drawable.mark_alrm);
			} else if (Constants.ACTION_CLEAR.equals(intent.getAction()))
			{
				clockView.setBackgroundResource(R.drawable.mark_off);
				// Clear replaces the speed with an arrival notice and blanks the count and
				// distance.
				clockSpeed.setText("车辆到站已提醒");
				clockCount.setText("");
				clockDistance.setText("");
			}
		}
	}
}
