/*
 * Shows one bus line as a horizontal track diagram of its stations, with live vehicle icons and an
 * ad web page. onCreate reads the line name from the intent bundle and calls searchLine.
 * GetLineByNameTask picks the matching Line and calls searchStations. GetStationsByLineIdTask then
 * splits the stations into up and down lists, picks the target station and asks drawRoadHandler to
 * draw. Drawing starts a timer whose GetVehicleTask runs every five seconds and places car icons.
 * The fields line, current (the selected station) and clockSite (the boarding reminder) are shared
 * by onClick, drawRoadHandler and ClockBroadCast, and each of them reads and changes these fields.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.ClockSite;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.bean.Vehicle;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;
import com.cymeto.bus.utils.VerticalScrollTextView;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 按线路名称查询的线路轨迹图
 * 
 */
public class TrackDiagramActivity extends Activity implements View.OnClickListener {

	/**
	 * Kinds of message for drawRoadHandler, carried in arg1; the handler treats any arg1 other
	 * than DRAW_CLOCK as a road redraw.
	 */
	private static int DRAW_ROAD = 1;
	private static int DRAW_CLOCK = 2;

	private BusplayApplication application;
	private Bundle args;
	/**
	 * Stays null until GetLineByNameTask finds a line with the requested name; its type selects
	 * the drawn direction, 1 for up and 2 for down.
	 */
	private Line line;
	/**
	 * The selected waiting station; its index is its position in the currently drawn station list,
	 * and rows are looked up by that index.
	 */
	private Station current;
	/**
	 * The boarding reminder as this screen sees it, copied from the application in onCreate;
	 * broadcasts and the warn button set it to null locally.
	 */
	private ClockSite clockSite;

	private List<Map<String, String>> adinfos;

	private ClockBroadCast clockBroadCast;
	private ImageButton back;
	private TextView lineName, stationName;
	private ImageButton more;
	private View map, turn;
	private Button clockBtn;
	private TextView speed, counts;
	private Button keep;

	private LinearLayout clockView;
	private TextView clockLine, clockName, clockSpeed, clockCount, clockDistance;
	private LinearLayout list;
	private RelativeLayout road;
	/**
	 * Pixel width of one station segment on the road, set on each redraw and used to place car
	 * icons.
	 */
	private float item_width;

	/**
	 * Entry mode taken from the intent; 4 matches the target station by the stationId extra, and
	 * every other value matches by the stationName extra.
	 */
	private int flag;
	private WebView webView;
	private Map<String, String> mapAd;
	private VerticalScrollTextView vsTextview;

	private ServiceADD serviceADD;
	private DBManager dbManager;

	/**
	 * Recreated after each stop, because a cancelled Timer or TimerTask cannot be scheduled again.
	 */
	private Timer realTime;
	private TimerTask timerTask;
	private List<Vehicle> vehicles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_diagram);

		application = (BusplayApplication) getApplicationContext();
		serviceADD = application.getServiceADD();
		// Position 0 of this list supplies the ad page URL below, so the list must hold at least
		// one entry.
		adinfos = application.getAllAdinfos();

		dbManager = new DBManager(this);

		clockBroadCast = new ClockBroadCast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_INTERRUPT);
		intentFilter.addAction(Constants.ACTION_UPDATE);
		intentFilter.addAction(Constants.ACTION_CLEAR);
		// Registered here and unregistered in onDestroy; each of the three actions has its own
		// branch in ClockBroadCast.
		registerReceiver(clockBroadCast, intentFilter);
		webView = (WebView) findViewById(R.id.atd_wv_ad);

		// The network check only chooses the cache mode. The first ad is loaded again after the
		// branch, so offline starts also load it, with the cache-first mode.
		if (isNetworkConnected(this)) {
			// 网络已连接
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);// 默认缓存策略
			webView.getSettings().setAppCacheEnabled(true);
			mapAd = adinfos.get(0);
			webView.loadUrl(mapAd.get("imagepath"));
		} else {
			// 网络未连接
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
		}

		mapAd = adinfos.get(0);
		webView.loadUrl(mapAd.get("imagepath"));
		// Loading the URL in the same view and returning true keeps link taps inside this WebView.
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				webView.loadUrl(url);
				return true;
			};
		};
		webView.setWebViewClient(wvc);

		back = (ImageButton) findViewById(R.id.ftd_ib_back);
		back.setOnClickListener(this);
		lineName = (TextView) findViewById(R.id.ftd_tv_lineName);
		stationName = (TextView) findViewById(R.id.ftd_tv_stationname);
		more = (ImageButton) findViewById(R.id.ftd_ib_more);
		more.setOnClickListener(this);
		map = findViewById(R.id.flc_bt_map);
		map.setOnClickListener(this);
		((ImageView) map.findViewById(R.id.icon))
				.setImageResource(R.drawable.line_map);
		((TextView) map.findViewById(R.id.flag)).setText("线路地图");
		turn = findViewById(R.id.flc_bt_turn);
		turn.setOnClickListener(this);
		((ImageView) turn.findViewById(R.id.icon))
				.setImageResource(R.drawable.turn);
		((TextView) turn.findViewById(R.id.flag)).setText("上下行切换");
		clockBtn = (Button) findViewById(R.id.warn);
		// Stays disabled until a station becomes current, either by a tap on a row or by a match
		// in GetStationsByLineIdTask.
		clockBtn.setClickable(false);
		clockBtn.setOnClickListener(this);
		speed = (TextView) findViewById(R.id.speed);
		counts = (TextView) findViewById(R.id.staton_count);
		keep = (Button) findViewById(R.id.keep);
		keep.setOnClickListener(this);

		clockView = (LinearLayout) findViewById(R.id.clock_view);
		clockLine = (TextView) findViewById(R.id.clock_tv_linename);
		clockName = (TextView) findViewById(R.id.clock_tv_station);
		clockSpeed = (TextView) findViewById(R.id.clock_tv_speed);
		clockCount = (TextView) findViewById(R.id.clock_tv_count);
		clockDistance = (TextView) findViewById(R.id.clock_tv_distance);
		list = (LinearLayout) findViewById(R.id.stations_list);
		road = (RelativeLayout) findViewById(R.id.road);

		clockSite = application.getClockSite();
		if (clockSite != null) {
			// State 3 is the value this screen gives a new reminder and is drawn as mark_on; state
			// 4 is drawn as mark_alrm; any other state keeps the layout's background.
			if (clockSite.getState() == 3)
				clockView.setBackgroundResource(R.drawable.mark_on);
			else if (clockSite.getState() == 4)
				clockView.setBackgroundResource(R.drawable.mark_alrm);
			clockLine.setText(clockSite.getClockLineName());
			clockName.setText(clockSite.getWaitName());
			clockView.setVisibility(View.VISIBLE);
		} else
			clockView.setVisibility(View.GONE);

		// The DATA bundle must be present. Modes 1, 3 and 4 only start the search. Mode 2 first
		// shows the given station name. Case 4 falls through to default, which just breaks.
		args = getIntent().getBundleExtra(Constants.DATA);
		flag = args.getInt(Constants.FLAG);
		switch (flag) {
		case 1:
			searchLine(args.getString("lineName"));
			break;
		case 2:
			stationName.setText(args.getString("stationName"));
			searchLine(args.getString("lineName"));
			break;
		case 3:
			searchLine(args.getString("lineName"));
			break;
		case 4: // 地图导航的
			searchLine(args.getString("lineName"));
		default:
			break;
		}
		// The header is filled from the extras at once, before the search returns.
		lineName.setText(args.getString("lineName"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the pair request 2 and result 1 is handled; the returned "data" extra replaces the
		// ad page.
		if (requestCode == 2 && resultCode == 1) {
			String adUrl = data.getStringExtra("data");
			webView.loadUrl(adUrl);
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer first means no further vehicle requests start after the screen is
		// gone.
		stopDrawTimer();
		unregisterReceiver(clockBroadCast);
	}

	/**
	 * Builds the request body by string concatenation, with the key placed between road_name tags
	 * as given; uid and cid both take serviceADD.getId(). GetLineByNameTask handles the reply.
	 */
	public void searchLine(String key) {
		String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
		inputXML += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
		inputXML += "\r\n<uid>" + serviceADD.getId() + "</uid>";
		inputXML += "\r\n<pwd>00</pwd>";
		inputXML += "\r\n<cid>" + serviceADD.getId() + "</cid>";
		inputXML += "\r\n<road_name>" + key + "</road_name>";
		inputXML += "\r\n</root>";
		new GetLineByNameTask().execute(inputXML);
	}

	/**
	 * 根据路线ID搜索所有站点（结果：上下行站点）
	 * 
	 * @param lineId
	 */
	public void searchStations(int lineId) {
		// Same envelope as searchLine, but keyed by line_id; GetStationsByLineIdTask parses the
		// reply and starts the drawing.
		String inputXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
		inputXML += "\r\n<strsvr>" + serviceADD.getStrsvr() + "</strsvr>";
		inputXML += "\r\n<uid>" + serviceADD.getId() + "</uid>";
		inputXML += "\r\n<pwd>00</pwd>";
		inputXML += "\r\n<cid>" + serviceADD.getId() + "</cid>";
		inputXML += "\r\n<line_id>" + lineId + "</line_id>";
		inputXML += "\r\n</root>";
		new GetStationsByLineIdTask().execute(inputXML);
	}

	/**
	 * Reuses existing objects when present. The first tick runs after one second and later ticks
	 * every five seconds. Calling this twice without stopDrawTimer would schedule the same task
	 * again, which Timer rejects; the redraw path always stops first.
	 */
	public void startDrawTimer() {
		if (realTime == null)
			realTime = new Timer();
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Reads the direction at tick time, so after a direction switch the request
					// uses the first station of the newly drawn list.
					int stationId;
					if (line.getType() == 1)
						stationId = line.getUpStations().get(0).getId();
					else
						stationId = line.getDownStations().get(0).getId();

					String inputXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root>";
					inputXml += "\r\n<strsvr>" + serviceADD.getStrsvr()
							+ "</strsvr>";
					inputXml += "\r\n<uid>00</uid>";
					inputXml += "\r\n<pwd>00</pwd>";
					inputXml += "\r\n<line_id>" + line.getId() + "</line_id>";
					inputXml += "\r\n<wait_stationid>" + stationId
							+ "</wait_stationid>";
					inputXml += "\r\n</root>";

					new GetVehicleTask().execute(inputXml);
				}
			};
		}
		if (realTime != null && timerTask != null)
			realTime.schedule(timerTask, 1000, 5000);
	}

	/**
	 * Both references are set to null so the next startDrawTimer builds a fresh Timer and
	 * TimerTask.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ftd_ib_back:
			finish();
			break;
		case R.id.ftd_ib_more:
			// Popup with both terminal names and the up and down first and last run times of the
			// loaded line.
			View infoView = LayoutInflater.from(this).inflate(
					R.layout.lineinfo_popu, null);
			TextView start_name = (TextView) infoView
					.findViewById(R.id.lp_tv_start);
			start_name.setText(line.getFromstation());
			TextView start_time = (TextView) infoView
					.findViewById(R.id.start_time);
			start_time.setText("首末班时间：" + line.getUpRunTime());

			TextView end_name = (TextView) infoView.findViewById(R.id.lp_tv_end);
			end_name.setText(line.getTostation());
			TextView end_time = (TextView) infoView.findViewById(R.id.end_time);
			end_time.setText("首末班时间："+line.getDownRunTime());

			PopupWindow infoPopu = new PopupWindow(infoView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			infoPopu.setOutsideTouchable(true);
			// With a background drawable set, touches outside the popup dismiss it.
			infoPopu.setBackgroundDrawable(new BitmapDrawable());
			infoPopu.showAsDropDown(this.more, 10, 0);
			break;
		case R.id.flc_bt_map:
			Intent intent = new Intent(this, LineMapActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt(Constants.LINE_ID, line.getId());
			bundle.putString(Constants.LINE_NAME, line.getName());
			// Without a selected station the map is not opened; the break leaves the switch before
			// startActivity.
			if (current == null) {
				application.popToast(this, "请选择目标站点");
				break;
			} else
				bundle.putString(Constants.STATION_NAME, current.getName());
			bundle.putDouble("lat", current.getLat_true());
			bundle.putDouble("lon", current.getLon_true());

			// Passes only the stations of the drawn direction, in drawn order.
			if (line.getType() == 1)
				bundle.putParcelableArrayList("stations", line.getUpStations());
			else
				bundle.putParcelableArrayList("stations", line.getDownStations());

			intent.putExtra(Constants.DATA, bundle);
			startActivity(intent);
			break;
		case R.id.flc_bt_turn:
			// 换向
			if (line.getDownStations().size() == 0) {
				Message msg = application.msgHandler.obtainMessage();
				msg.obj = "单向环形线路";
				application.msgHandler.sendMessage(msg);
			} else {
				// The reminder icon is reset first; the redraw sets it again if the reminder's
				// station is in the new direction's list.
				clockBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.clock_normal),
						null, null);
				Message msg = new Message();
				msg.arg1 = DRAW_ROAD;
				if (line.getType() == 1)
					line.setType(2);
				else
					line.setType(1);
				// Called directly rather than posted, so the redraw finishes inside this click.
				drawRoadHandler.handleMessage(msg);
			}
			break;
		case R.id.warn:
			// 上车提醒
			Message clockMsg = application.msgHandler.obtainMessage();
			// With a reminder on another line, the press only reports it. On this line, pressing
			// on the reminder's own station clears it. Any other station gets a notice. With no
			// reminder, a new one is built from the selected station.
			if (clockSite != null) {
				// 提醒已设，则取消该提醒或提示已存在提醒
				if (line == null || !clockSite.getClockLineName().equals(line.getName())) {
					clockMsg.obj = clockSite.getClockLineName() + "已存在上车提醒站点";
					application.msgHandler.sendMessage(clockMsg);
				} else {
					if (current != null && clockSite.getWaitId() == current.getId()) {
						application.setClockSite(null);
						clockMsg.arg1 = DRAW_CLOCK;
						clockMsg.obj = Constants.ACTION_CLEAR;
						// arg2 carries the reminder's row index, so the handler can find that
						// row's clock icon; it is read before clockSite is set to null.
						clockMsg.arg2 = clockSite.getIndex();
						drawRoadHandler.sendMessage(clockMsg);
						clockSite = null;
					} else {
						clockMsg.obj = "本线路已存在上车提醒站点";
						application.msgHandler.sendMessage(clockMsg);
					}
				}
			} else {
				// 提醒未设，则设置该提醒
				if (current != null) {
					// 设置上车提醒
					int stationId;
					String fromTo;
					// The section text follows the drawn direction: up reads from-station to
					// to-station, and down is reversed.
					if (line.getType() == 1) {
						stationId = line.getUpStations().get(0).getId();
						fromTo = line.getFromstation() + "——" + line.getTostation();
					} else {
						stationId = line.getDownStations().get(0).getId();
						fromTo = line.getTostation() + "——" + line.getFromstation();
					}
					ClockSite clock = new ClockSite();
					clock.setWaitId(current.getId());
					clock.setWaitName(current.getName());
					clock.setState(3);
					clock.setClockLineId(line.getId());
					clock.setClockLineName(line.getName());
					clock.setIndex(current.getIndex());
					clock.setFirstStationId(stationId);
					clock.setSection(fromTo);
					clock.setType(line.getType());

					// Both copies are set before the UPDATE message, because that branch of the
					// handler reads clockSite for the banner text.
					application.setClockSite(clock);
					clockSite = clock;

					clockMsg.arg1 = DRAW_CLOCK;
					clockMsg.obj = Constants.ACTION_UPDATE;
					clockMsg.arg2 = clockSite.getIndex();
					drawRoadHandler.sendMessage(clockMsg);
				} else {
					clockMsg.obj = "请选择候车站点";
					application.msgHandler.sendMessage(clockMsg);
				}
			}
			break;
		case R.id.keep:
			// 收藏
			Message keepMsg = application.msgHandler.obtainMessage();
			// Needs a selected station and named line. The database is checked by line name and
			// station name, so the same pair is never stored twice. One message is sent in every
			// case.
			if (current != null && current.getName() != null
					&& line.getName() != null) {
				// 先查询数据库中是否已经存在该站点，如果存在则返回信息
				if (dbManager.seleteFavorite(line.getName(), current.getName())) {
					keepMsg.obj = "您已收藏该站点！！";
				} else {
					dbManager.addFavorite(current.getName(), line);
					keepMsg.obj = "站点收藏成功！！";
				}
			} else {
				keepMsg.obj = "您尚未选择站点！！";
			}
			application.msgHandler.sendMessage(keepMsg);
			break;
		case R.id.atd_wv_ad:
			break;
		default:
			application.popToast(this, "敬请期待……");
			break;
		}
	}

	/**
	 * Returns true only when the context is non-null and an active network exists and reports
	 * itself available.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	// 画出路线及车辆
	public Handler drawRoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == DRAW_CLOCK) {
				// arg2 must be the index of a row in the drawn list, because the clock icon is
				// looked up from that row.
				ImageView imageFlag = (ImageView) list.getChildAt(msg.arg2)
						.findViewById(R.id.clock);
				// 上车提醒图标更新广播
				if (Constants.ACTION_UPDATE.equals(msg.obj.toString())) {
					clockView.setBackgroundResource(R.drawable.mark_on);
					clockView.setVisibility(View.VISIBLE);
					clockLine.setText(clockSite.getClockLineName());
					clockName.setText(clockSite.getWaitName());
					clockBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.clock_pressed),
							null, null);
					imageFlag.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.clock_pressed));
				} else if (Constants.ACTION_INTERRUPT.equals(msg.obj
						.toString())) {
					// 上车提醒中断
					clockBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.clock_normal),
							null, null);
					imageFlag.setImageBitmap(null);
				} else if (Constants.ACTION_CLEAR.equals(msg.obj.toString())) {
					// 清除上车提醒
					clockBtn.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.clock_normal),
							null, null);
					imageFlag.setImageBitmap(null);
					clockView.setBackgroundResource(R.drawable.mark_off);
					clockSpeed.setText("车辆到站已提醒");
					clockCount.setText("");
					clockDistance.setText("");
				}
			} else {
				// Stops vehicle polling so no tick draws against the old list or segment width;
				// polling restarts at the end of the redraw.
				stopDrawTimer();

				List<Station> stations = null;
				// A type other than 1 or 2 leaves stations null.
				if (line.getType() == 1) {
					stations = line.getUpStations();
				} else if (line.getType() == 2) {
					stations = line.getDownStations();
				}
				road.removeAllViews();
				list.removeAllViews();

				// 画所有站点
				int i = 0;
				// Each station's index is reset to its position in this list; the shown number is
				// one higher, so position 0 shows "1".
				for (final Station station : stations) {
					station.setIndex(i);
					i++;
					View item = LayoutInflater.from(TrackDiagramActivity.this)
							.inflate(R.layout.track_item, null);
					TextView index = (TextView) item.findViewById(R.id.index);
					index.setText("" + i);
					final TextView name = (TextView) item.findViewById(R.id.name);

					// 获取当前站点
					if (clockSite != null && clockSite.getWaitId() == station.getId()) {
						clockBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
								.getDrawable(R.drawable.clock_pressed), null, null);
						ImageView clockView = (ImageView) item.findViewById(R.id.clock);
						clockView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.clock_pressed));
						if (current == null)
							current = station;
					}

					// Matching by name, not id, keeps a selection across a direction switch when
					// the other direction has a stop of the same name; the station object of this
					// list replaces current so its index fits the new rows.
					if (current != null && station.getName().equals(current.getName())) {
						current = station;
						stationName.setText(current.getName());
						name.setTextColor(getResources().getColor(R.color.red_hint));
					}
					name.setText(station.getName());
					// A tap resets the previous row's colour through its stored index, highlights
					// this row, and clears the speed and count until the next vehicle tick. It
					// also enables the reminder button.
					name.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 切换当前站点
							if (current != null) {
								TextView name = (TextView) list.getChildAt(
										current.getIndex()).findViewById(
										R.id.name);
								name.setTextColor(getResources().getColor(R.color.font_primary));
							}
							name.setTextColor(getResources().getColor(R.color.red_hint));
							speed.setText("");
							counts.setText("");
							current = station;
							clockBtn.setClickable(true);
							stationName.setText(current.getName());
						}
					});

					list.addView(item);
				}
				// A station selected in the other direction with no same-named station here is
				// dropped, as its index belongs to the other list.
				if (current != null && !stations.contains(current)) {
					current = null;
					stationName.setText("");
				}

				// 重置道路位置
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) road.getLayoutParams();
				int width = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				int high = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				list.measure(width, high);
				// 获取每段站间的距离
				item_width = list.getMeasuredWidth() / stations.size();
				params.width = list.getMeasuredWidth();
				road.setLayoutParams(params);

				startDrawTimer();
				// 解除按钮的禁用
				more.setClickable(true);
				map.setClickable(true);
				turn.setClickable(true);
			}
		}
	};

	// 接收上车提醒的广播
	class ClockBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constants.ACTION_UPDATE.equals(intent.getAction())) {
				// A missing FLAG extra counts as true, so it shows the arrived state.
				if (intent.getBooleanExtra(Constants.FLAG, true)) {
					// 到达状态
					clockView.setBackgroundResource(R.drawable.mark_alrm);
				} else {
					// 即将到达状态
					clockView.setBackgroundResource(R.drawable.mark_on);
				}
				// Missing extras show as -1 in the banner text.
				clockSpeed.setText(intent.getFloatExtra(Constants.BOROADCAST_SPEED, -1)
						+ " km/h");
				clockCount.setText("相距 "
						+ intent.getIntExtra(Constants.BOROADCAST_COUNT, -1) + " 站");
				clockDistance.setText(intent.getFloatExtra(
						Constants.BOROADCAST_DISTANCE, -1) + " 米");
			} else if (Constants.ACTION_INTERRUPT.equals(intent.getAction())) {
				clockView.setBackgroundResource(R.drawable.mark_alrm);
				// The reminder row is only reset when this screen holds the reminder and it belongs
				// to the line and direction currently drawn. Otherwise its stored index would point
				// into the wrong station list, or into none.
				if (clockSite != null && line != null
						&& line.getName().equals(clockSite.getClockLineName())
						&& line.getType() == clockSite.getType()) {
					clockBtn.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(R.drawable.clock_normal),
							null, null);
					ImageView imageFlag = (ImageView) list.getChildAt(clockSite.getIndex())
							.findViewById(R.id.clock);
					imageFlag.setImageBitmap(null);
				}
				// The local reminder is dropped whether or not its row was reset; the
				// application's copy is not touched here.
				clockSite = null;
			} else if (Constants.ACTION_CLEAR.equals(intent.getAction())) {
				// Returns early when this screen holds no reminder, for example after the warn
				// button has cleared it.
				if (clockSite == null) {
					return;
				} else {
					clockSite = null;
					clockView.setBackgroundResource(R.drawable.mark_off);
					clockSpeed.setText("车辆到站已提醒");
					clockCount.setText("");
					clockDistance.setText("");
				}
			}
		}
	}

	// 获取实时车辆位置并画在轨迹图上
	class GetVehicleTask extends AsyncTask<String, Integer, String> {
		String response;

		@Override
		protected String doInBackground(String... params) {
			try {
				response = WebServiceUtil.requestService(
						TrackDiagramActivity.this, serviceADD.getWs(),
						Constants.REQUEST_REALTIME, params[0], false);
			} catch (Exception e) {
				Log.i(Constants.CONFIG,
						"实时请求车辆信息出错：" + e.getMessage());
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(String result) {
			// Draws only when the request did not throw and a reply exists; otherwise the previous
			// car icons stay on the road.
			if (result.equals(Constants.SUCCEED) && response != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						response.getBytes());
				try {
					vehicles = XmlParse.parseVehicle(inputStream);
					// All previous car icons are removed before the new set is added.
					road.removeAllViews();

					// Only the first vehicle in reply order whose last station lies before the
					// selected one fills in speed and count. Example: selected index 7 and last
					// station 4 give a count of 3.
					boolean lately = false;
					for (Vehicle vehicle : vehicles) {
						// 展示离候车站最近的车辆信息
						if (current != null && !lately)
							if (vehicle.getLastStation() < current.getIndex()) {
								speed.setText(""
										+ vehicle.getSpeed());
								counts.setText(""
										+ (current.getIndex() - vehicle
												.getLastStation()));
								lately = true;
							}
						ImageView car = new ImageView(TrackDiagramActivity.this);
						if (vehicle.getSpeed() > 0)
							car.setImageResource(R.drawable.on);
						else
							car.setImageResource(R.drawable.off);
						RelativeLayout.LayoutParams carParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Position is the whole segments passed plus the fraction of the current
						// one. Example: last station 3, ratio 0.5 and width 60 give 180 + 30 = 210
						// px.
						carParams.leftMargin = (int) (vehicle.getLastStation()
								* item_width + item_width * vehicle.getRat());
						car.setLayoutParams(carParams);
						car.setScaleType(ImageView.ScaleType.FIT_CENTER);
						car.setId(vehicle.getId());
						road.addView(car);
					}
				} catch (Exception e) {
					Log.i(Constants.CONFIG,
							"实时请求车辆信息解析：" + e.getMessage());
				}
			}
		}
	}

	// 根据路线ID搜索所有站点并画轨迹图
	class GetStationsByLineIdTask extends AsyncTask<String, Integer, String> {
		String response = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			more.setClickable(false);
			map.setClickable(false);
			turn.setClickable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				response = WebServiceUtil.requestService(
						TrackDiagramActivity.this, serviceADD.getWs(),
						Constants.REQUEST_STATION_BY_LINEID, params[0], true);
			} catch (Exception e) {
				Log.i(Constants.LOG_TAG,
						"根据线路ID请求所有站点出错：" + e.getMessage());
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals(Constants.SUCCEED) && response != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						response.getBytes());
				try {
					List<Station> points = XmlParse.parseStation(inputStream);
					ArrayList<Station> uplist = new ArrayList<Station>();
					ArrayList<Station> downlist = new ArrayList<Station>();
					// The type string "1" marks up stations and "2" marks down stations; points
					// with any other value are dropped. Each match sets the direction and current,
					// so when several points match, the last one in reply order wins.
					if (points.size() != 0) {
						String stationName = args.getString("stationName");
						for (Station point : points) {
							// 上行站点，匹配目标站点时切换为上行
							if (point.getType().equals("1")) {
								// Mode 4 compares against the stationId extra; other modes compare
								// against the stationName extra, and a null name never matches.
								if (flag == 4) {
									if (point.getId() == args.getInt("stationId")) {
										line.setType(1);
										current = point;
										clockBtn.setClickable(true);
									}
								} else {
									if (stationName != null
											&& point.getName().equals(stationName)) {
										line.setType(1);
										current = point;
										clockBtn.setClickable(true);
									}
								}
								uplist.add(point);
							}
							// 下行站点，匹配目标站点时切换为下行
							if (point.getType().equals("2")) {
								if (flag == 4) {
									if (point.getId() == args.getInt("stationId")) {
										line.setType(2);
										current = point;
										clockBtn.setClickable(true);
									}
								} else {
									if (stationName != null
											&& point.getName().equals(stationName)) {
										line.setType(2);
										current = point;
										clockBtn.setClickable(true);
									}
								}
								downlist.add(point);
							}

						}
					}
					// Both lists are replaced even when empty, then the diagram is redrawn
					// synchronously through the handler.
					line.setUpStations(uplist);
					line.setDownStations(downlist);
					Message msg = new Message();
					msg.arg1 = DRAW_ROAD;
					drawRoadHandler.handleMessage(msg);
				} catch (Exception e) {
					Log.i(Constants.LOG_TAG,
							"根据线路Id请求所有站点解析：" + e.getMessage());
					// On failure the buttons disabled in onPreExecute stay disabled, because only
					// the redraw enables them again.
					application.popToast(TrackDiagramActivity.this, "请求出错！");
				}
			} else {
				application.popToast(TrackDiagramActivity.this, "请求出错！");
			}
		}

	}

	// 根据线路名称获取线路
	private class GetLineByNameTask extends AsyncTask<String, Integer, String> {
		String response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 加载期间禁用按钮
			more.setClickable(false);
			map.setClickable(false);
			turn.setClickable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				response = WebServiceUtil.requestService(
						TrackDiagramActivity.this, serviceADD.getWs(),
						Constants.REQUEST_LINE, params[0], true);
			} catch (Exception e) {
				Log.i(Constants.CONFIG,
						"根据线路名请求出错：" + e.getMessage());
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals(Constants.SUCCEED) && response != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						response.getBytes());
				try {
					List<Line> lines = XmlParse.parseLine(inputStream);
					for (Line item : lines) {
						if (args.getString("lineName").equals(item.getName())) {
							line = item;
							searchStations(line.getId());
							break;
						}
					}
				} catch (Exception e) {
					Log.i(Constants.CONFIG,
							"根据线路名请求解析：" + e.getMessage());
				}
			} else {
				application.popToast(TrackDiagramActivity.this, "对不起，请求出错！");
			}
		}
	}
}
