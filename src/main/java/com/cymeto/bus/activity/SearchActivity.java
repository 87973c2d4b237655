/*
 * Lets the user look up bus stations or lines by typed or spoken text, expand a station to list
 * the lines through it, open a line's track diagram, and keep a history of viewed stations and
 * lines. A radio group switches between two lists. The edit box watcher filters the application's
 * cached lines or stations into the list for the current mode, and the speech dialog feeds its
 * final text into the same box. Tapping a station builds an XML request and runs
 * GetLinesByStationIDTask, whose onPostExecute inserts the returned lines under that station; the
 * index field ties these steps together by holding the expanded station's position. History is
 * loaded from DBManager at start, added to on each tap, and wiped through the shared clear footer.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.utils.CustomItemAdapter;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;
import com.cymeto.bus.utils.WebServiceUtil;
import com.cymeto.bus.utils.XmlParse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * 所完成的功能
 * <li>查看站点、线路查看</li>
 * <li>语音输入</li>
 * <li>保存查看历史</li>
 * </ul>
 */
public class SearchActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Source of the cached line and station lists, the service info whose id keys every history
	 * call, and the msgHandler used for error text.
	 */
	private BusplayApplication application;
	// 服务提供信息
	private ServiceADD serviceADD;
	// 展开的站点索引
	private int index = -1;
	// 语音识别结果
	private StringBuffer ret;
	// 选中的站点
	private Station station;
	// 数据库管理对象
	private DBManager dbManager;
	// 所有线路
	private List<Line> allLines;
	// 所有站点
	private List<Station> allStations;
	// 列表中显示的站点
	private List<Station> subStations;
	// 站点下级显示的线路
	private List<Line> subLines;
	// 查询显示的线路
	private List<Line> lines = new ArrayList<Line>();
	// 线路或站点查询
	private boolean stationOrLine;
	// 控制控件<线路查询，站点查询>
	private RadioGroup control;
	// 线路列表
	private ListView lineList;
	// 站点列表
	private ListView stationList;
	// 站点显示适配器
	private CustomItemAdapter itemAdapter;
	// 线路显示适配器
	private LineAdapter lineAdapter;
	// 返回按钮
	private ImageButton back;
	// 语音识别按钮
	private ImageButton mic;
	// 编辑框
	private EditText editText;
	// 清除按钮
	private View clear;

	/**
	 * Reads the cached lists and serviceADD before building the views, because the history queries
	 * and filters below depend on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		SDKInitializer.initialize(getApplicationContext());
		// 初始化语音识别
		SpeechUtility.createUtility(getApplicationContext(),
				"appid=YOUR_APP_ID");

		application = (BusplayApplication) getApplicationContext();
		allLines = application.getAllLines();
		allStations = application.getAllStations();
		serviceADD = application.getServiceADD();
		back = (ImageButton) findViewById(R.id.as_ib_back);
		back.setOnClickListener(this);
		control = (RadioGroup) findViewById(R.id.as_rg_control);
		control.setOnCheckedChangeListener(this);
		mic = (ImageButton) findViewById(R.id.as_ib_mic);
		mic.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.as_et_edit);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters for the current mode; an empty or all-blank key does nothing, so the
				// list keeps what it last showed, such as history or the previous matches.
				String key = s.toString().trim();
				if (!"".equals(key)) {
					if (stationOrLine) {
						filterLine(key);
					} else {
						filterStation(key);
					}
				}
			}
		});
		// 初始化站点显示
		clear = View.inflate(this, R.layout.clear_button, null);
		stationList = (ListView) findViewById(R.id.as_lv_stastion);
		itemAdapter = new CustomItemAdapter(this);
		// The same clear footer view is added to both lists; onItemClick recognises a tap on it by
		// the view id R.id.clear and wipes that mode's history.
		stationList.addFooterView(clear);
		stationList.setAdapter(itemAdapter);
		stationList.setOnItemClickListener(this);
		// 初始化线路显示
		lineList = (ListView) findViewById(R.id.as_lv_line);
		lineAdapter = new LineAdapter();
		lineList.addFooterView(clear);
		lineList.setAdapter(lineAdapter);
		lineList.setOnItemClickListener(this);
		// 查询历史记录
		dbManager = new DBManager(this);
		// stationOrLine starts false, so the station list is the mode in use until the radio group
		// changes.
		queryStationHistory();
		queryLineHistory();
		// The extra's key is filtered after the history, so its result replaces the history.
		// 是否人为输入线路、站点名的方式进行查询
		Bundle bundle = getIntent().getExtras();
		// Only a string under Constants.DATA is used; setText fires the watcher above, which runs
		// the filter for the current mode.
		if (bundle != null && bundle.size() != 0) {
			String key = bundle.getString(Constants.DATA);
			if (key != null) {
				editText.setText(key);
			}
		}
	}

	/**
	 * 查询线路历史记录
	 */
	public void queryLineHistory() {
		// History for the current service id replaces the shown lines, and the footer is put back
		// if a filter or clear removed it; with no history the footer is removed and lines is left
		// as it was.
		List<Line> historyLines = dbManager.queryLines(serviceADD.getId());
		if (historyLines != null && historyLines.size() > 0) {
			lines.clear();
			lines.addAll(historyLines);
			if (lineList.getFooterViewsCount() == 0) {
				lineList.addFooterView(clear);
			}
			lineAdapter.notifyDataSetChanged();
		} else {
			lineList.removeFooterView(clear);
		}
	}

	/**
	 * 查询站点历史记录
	 */
	public void queryStationHistory() {
		// subStations becomes the history list itself, so the index lookups in onItemClick read
		// from it; with no history the footer is removed and the adapter keeps its contents.
		List<Station> historyStations = dbManager.queryStations(serviceADD
				.getId());
		if (historyStations != null && historyStations.size() > 0) {
			subStations = historyStations;
			if (stationList.getFooterViewsCount() == 0) {
				stationList.addFooterView(clear);
			}
			itemAdapter.initMap(historyStations);
		} else {
			stationList.removeFooterView(clear);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dbManager is created in onCreate and used by every history call in between, so it is
		// closed only here.
		if (dbManager != null) {
			dbManager.closeDB();
		}
	}

	/**
	 * 模糊过滤站点
	 * 
	 * @param stationName
	 */
	public void filterStation(String stationName) {
		// A station matches when the longer of the two strings contains the shorter: key "Park"
		// matches "Central Park", and key "Park Road" matches a station named "Park"; at equal
		// lengths the strings must be equal.
		List<Station> resultStations = new ArrayList<Station>();
		for (Station station : allStations) {
			if (station.getName().length() > stationName.length()) {
				if (station.getName().contains(stationName)) {
					resultStations.add(station);
				}
			} else {
				if (stationName.contains(station.getName())) {
					resultStations.add(station);
				}
			}
		}
		// With no match nothing changes and the list keeps its previous stations; a match replaces
		// subStations and drops the clear footer, because history is no longer shown.
		if (resultStations.size() > 0) {
			stationList.removeFooterView(clear);
			subStations = resultStations;
			itemAdapter.initMap(resultStations);
			// The rebuilt list has no expanded station.
			index = -1;
		}
	}

	/**
	 * 模糊过滤线路
	 */
	public void filterLine(String lineName) {
		// Unlike filterStation, lines is cleared first, so a key with no match leaves the line
		// list empty; matching uses the same longer-contains-shorter rule.
		lines.clear();
		for (Line line : allLines) {
			if (line.getName().length() > lineName.length()) {
				if (line.getName().contains(lineName)) {
					lines.add(line);
				}
			} else {
				if (lineName.contains(line.getName())) {
					lines.add(line);
				}
			}
		}
		// The footer belongs to the history view, so it is removed once filtered results are
		// shown.
		lineList.removeFooterView(clear);
		lineAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化语音听写监听
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			// A non-zero code means the recognizer failed to start, and the user sees it as a
			// toast.
			Log.i(Constants.LOG_TAG, "SpeechRecognizer init() code = " + code);
			if (code != 0) {
				Toast.makeText(SearchActivity.this,
						"初始化失败，错误码：" + code, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 听写UI监听器
	 */
	private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {

		public void onResult(RecognizerResult results, boolean isLast) {
			Log.i(Constants.LOG_TAG, results.getResultString());
			try {
				// Results arrive in pieces; each carries a sequence number sn, a word array ws and
				// a last-piece flag ls.
				JSONObject resultJson = new JSONObject(results.getResultString());
				// sn:序号
				if (resultJson.getInt("sn") == 1) {
					// sn 1 starts a new buffer, so text from an earlier dictation is dropped;
					// later pieces append to it.
					ret = new StringBuffer();
				}
				JSONArray words = resultJson.getJSONArray("ws");
				for (int i = 0; i < words.length(); i++) {
					// 转写结果词，默认使用第一个结果
					JSONObject obj = words.getJSONObject(i).getJSONArray("cw")
							.getJSONObject(0);
					ret.append(obj.getString("w"));
				}
				// Only the piece flagged ls is acted on: setText runs the watcher's filter for the
				// current mode, and the call below then filters stations whatever the mode.
				if (resultJson.getBoolean("ls")) {
					String key = ret.toString().trim();
					editText.setText(key);
					// 模糊过滤站点
					filterStation(key);
				}
			} catch (JSONException e) {
				// A malformed piece is only logged, and its words are not added to the buffer.
				Log.i(Constants.LOG_TAG, e.getMessage());
			}
		}

		public void onError(SpeechError error) {

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.as_ib_back:
			finish();
			break;
		case R.id.as_ib_mic:
			// A new dialog is built and configured on each tap before show(); its results go to
			// mRecognizerDialogListener.
			RecognizerDialog mIatDialog = new RecognizerDialog(this,
					mInitListener);
			// 设置听写引擎
			mIatDialog.setParameter("engine_type", "cloud");
			mIatDialog.setParameter("text_encoding", "utf-8");
			// 设置听写领域
			mIatDialog.setParameter("domain", "iat");
			// 设置汉语
			mIatDialog.setParameter("language", "zh_cn");
			// 设置语言区域
			mIatDialog.setParameter("accent", "mandarin ");
			// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
			// 取值范围{1000～10000}
			mIatDialog.setParameter("vad_bos", "4000");
			// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
			// 自动停止录音，范围{0~10000}
			mIatDialog.setParameter("vad_eos", "1000");
			// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
			mIatDialog.setParameter("asr_ptt", "0");

			mIatDialog.setListener(mRecognizerDialogListener);
			mIatDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles taps in both lists; the footer is told apart by its view id R.id.clear, and any
	 * other row is the adapter item at the tapped position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 线路查询
		if (stationOrLine) {
			// 清除线路历史记录
			if (view.getId() == R.id.clear) {
				lines.clear();
				lineList.removeFooterView(clear);
				lineAdapter.notifyDataSetChanged();
				dbManager.clear(Constants.LINE_TABLE);
			} else {
				Line line = lineAdapter.getItem(position);
				Intent intent = new Intent(this, TrackDiagramActivity.class);
				Bundle bundle = new Bundle();
				// The line name goes in a Bundle under Constants.DATA with FLAG 1; the
				// station-mode path below sends FLAG 2 plus the station name.
				bundle.putInt(Constants.FLAG, 1);
				bundle.putString("lineName", line.getName());
				intent.putExtra(Constants.DATA, bundle);
				startActivity(intent);
				// 线路历史记录保存
				dbManager.addLine(serviceADD.getId(), line);
			}
		} else {// 站点查询
			// 清除站点历史记录
			if (view.getId() == R.id.clear) {
				subStations.clear();
				stationList.removeFooterView(clear);
				itemAdapter.clear();
				dbManager.clear(Constants.STATION_TABLE);
			} else {
				Map<String, Object> clickItem = itemAdapter.getItem(position);
				// KEY_LEVEL 1 marks a station row and 2 a line row inserted under the expanded
				// station.
				int level = Integer.parseInt(clickItem.get("KEY_LEVEL")
						.toString());
				switch (level) {
				case 1:// StationItem
					// index -1 means no station is selected: the tapped station's index is kept
					// and its lines are requested, and the expansion happens later in
					// GetLinesByStationIDTask.onPostExecute.
					if (index == -1) {
						index = Integer.parseInt(clickItem.get("index")
								.toString());
						getLinesByStationId(clickItem.get("id").toString());
					} else {
						// Tapping the selected station again toggles it, and expanding reuses the
						// cached subLines instead of requesting them again.
						if (position == index) {
							boolean isExpand = (Boolean) clickItem
									.get("KEY_EXPANDED");
							if (!isExpand) {// 如果为收缩状态
								if (subLines != null && subLines.size() > 0) {
									// addChildListData returns the station's index after the
									// insert, and that value is kept for the next tap.
									index = itemAdapter.addChildListData(
											subLines, index);
									stationList.setSelection(index);
								}
							} else {// 如果为扩展状态
								itemAdapter.removeChildListData(index);
							}
						} else {
							// 删除之前展开的对象
							boolean isExpand = (Boolean) itemAdapter.getItem(
									index).get("KEY_EXPANDED");
							// Another station was tapped: the previous station's child rows are
							// removed if it is open, then the new station becomes the selected one
							// and its lines are requested.
							if (isExpand) {
								itemAdapter.removeChildListData(index);
							}
							// 重新获取下级线路列表
							index = Integer.parseInt(clickItem.get("index")
									.toString());
							getLinesByStationId(clickItem.get("id").toString());
						}
					}
					// Every station tap saves the selected station to history, whether it
					// expanded, collapsed or started a request; the station is kept for the name
					// sent with a later line tap.
					station = subStations.get(index);
					dbManager.addStation(serviceADD.getId(), station);
					break;
				case 2:// LineItem
					// Line rows sit right after the expanded station, so position index+1 maps to
					// subLines[0]; with index 3, a tap at position 5 opens subLines.get(1).
					Line line = subLines.get(position - index - 1);
					Intent intent = new Intent(this,
							TrackDiagramActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt(Constants.FLAG, 2);
					bundle.putString("lineName", line.getName());
					bundle.putString("stationName", station.getName());
					intent.putExtra(Constants.DATA, bundle);
					startActivity(intent);
					// 线路历史记录保存
					dbManager.addLine(serviceADD.getId(), line);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Switching mode clears the text, which fires the watcher with an empty key that it ignores,
	 * so each list shows its last content again.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.as_rt_station:
			stationOrLine = false;
			editText.setText("");
			editText.setHint("请输入站点……");
			lineList.setVisibility(View.GONE);
			stationList.setVisibility(View.VISIBLE);
			break;
		case R.id.as_rt_line:
			stationOrLine = true;
			editText.setText("");
			editText.setHint("请输入线路……");
			stationList.setVisibility(View.GONE);
			lineList.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 请求线路
	 */
	public void getLinesByStationId(String stationId) {
		// Builds the XML request body by hand, with the service id as both uid and cid and the
		// station id in station_id, then sends it on a background task.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		buffer.append("<root>");
		buffer.append("\r\n<strsvr>").append(serviceADD.getStrsvr())
				.append("</strsvr>");
		buffer.append("\r\n<uid>").append(serviceADD.getId()).append("</uid>");
		buffer.append("\r\n<pwd>").append("00").append("</pwd>");
		buffer.append("\r\n<cid>").append(serviceADD.getId()).append("</cid>");
		buffer.append("\r\n<station_id>").append(stationId)
				.append("</station_id>");
		buffer.append("\r\n</root>");
		GetLinesByStationIDTask stationIDTask = new GetLinesByStationIDTask();
		// Returns at once; the lines are added under the expanded station when the task finishes.
		stationIDTask.execute(new String[] { buffer.toString() });
	}

	/**
	 * <ul>
	 * 根据站点ID查询线路任务
	 * </ul>
	 */
	class GetLinesByStationIDTask extends AsyncTask<String, Integer, String> {

		/**
		 * Carries the reply text from the background thread to onPostExecute; doInBackground
		 * itself returns only a success or fail marker.
		 */
		String response;

		@Override
		protected String doInBackground(String... params) {
			try {
				// The network call runs off the main thread, and any exception turns into
				// Constants.FAIL.
				response = WebServiceUtil.requestService(SearchActivity.this,
						serviceADD.getWs(),
						Constants.REQUEST_LINE_BY_STATIONID, params[0], true);
			} catch (Exception e) {
				Log.i(Constants.LOG_TAG, "根据站点ID请求线路出错：" + e.getMessage());
				return Constants.FAIL;
			}
			return Constants.SUCCEED;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The message is sent for an empty result, a failed request or a reply that can't be
			// parsed.
			Message msg = application.msgHandler.obtainMessage();
			// 如果返回结果正确
			if (result.equals(Constants.SUCCEED) && response!=null) {
				// Parsing runs on the main thread; getBytes() uses the platform default charset.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						response.getBytes());
				try {
					subLines = XmlParse.parseLine(inputStream);
					// A non-empty result is inserted under the station at index and the list
					// scrolls there; an empty result keeps index, so the station stays selected
					// with nothing expanded.
					if (subLines.size() != 0) {
						index = itemAdapter.addChildListData(subLines,
								index);
						stationList.setSelection(index);
					} else {
						msg.obj = "没有经过本站点的线路，请等待线路更新";
						application.msgHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Log.i(Constants.LOG_TAG, "根据站点ID请求线路解析出错："+e.getMessage());
					msg.obj = "对不起！查询出错";
					application.msgHandler.sendMessage(msg);
					// No lines came, so the next tap on the station fetches them again.
					index = -1;
				}
			} else {
				msg.obj = "对不起！查询出错";
				application.msgHandler.sendMessage(msg);
				index = -1;
			}
		}
	}

	/**
	 * Shows the lines field; filterLine, queryLineHistory and the clear tap change that list and
	 * then call notifyDataSetChanged.
	 */
	private class LineAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Line getItem(int position) {
			return lines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return lines.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder in their tag instead of calling findViewById
			// again; the second text shows the route as from--to.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.line_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.interzonal = (TextView) convertView
						.findViewById(R.id.interzonal);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Line line = lines.get(position);
			holder.name.setText(line.getName());
			holder.interzonal.setText(line.getFromstation() + "--"
					+ line.getTostation());
			return convertView;
		}

		private class ViewHolder {
			public TextView name;
			public TextView interzonal;
		}
	}
}
