/*
 * Lets the user pick a transfer station by typing or speaking part of its name, and returns it to
 * the screen that started this one. The edit box watcher and the speech dialog both call
 * filterStation, which rebuilds the shows list from the application's cached stations and
 * refreshes StationAdapter. Tapping a row puts that Station in the launching intent under
 * Constants.DATA and finishes with RESULT_OK.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * 换乘站点查找
 * </ul>
 */
public class SearchForTransferActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The application's shared station list, only read here; shows holds the current matches.
	 */
	private List<Station> allStations;
	private List<Station> shows;
	private Button back;
	private ImageButton mic;
	private EditText editText;
	private ListView listView;
	private StationAdapter stationAdapter;
	/**
	 * Accumulates dictation pieces from the piece with sn 1 up to the one flagged ls.
	 */
	private StringBuffer ret;
	private BusplayApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_for_transfer);
		application = (BusplayApplication) getApplicationContext();
		allStations = application.getAllStations();
		shows = new ArrayList<Station>();
		mic = (ImageButton) findViewById(R.id.ast_ib_mic);
		mic.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.ast_et_edit);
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
				// Blank input is ignored, so the list keeps the last matches.
				String key = s.toString().trim();
				if (!"".equals(key)) {
					filterStation(key);
				}
			}
		});
		back = (Button) findViewById(R.id.ast_ib_back);
		back.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.ast_lv_stastion);
		stationAdapter = new StationAdapter();
		listView.setAdapter(stationAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Adapter over shows; rows reuse a ViewHolder stored in the view's tag.
	 */
	private class StationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shows.size();
		}

		@Override
		public Station getItem(int position) {
			return shows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shows.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(SearchForTransferActivity.this).inflate(
								R.layout.transfer_station_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Station station = shows.get(position);
			holder.name.setText(station.getName());
			return convertView;
		}

		private class ViewHolder {
			public TextView name;
		}
	}

	/**
	 * shows is cleared first, so a key with no match empties the list; a station matches when the
	 * longer string contains the shorter, so key "Park" finds "Central Park" and key "Park Road"
	 * finds "Park".
	 */
	public void filterStation(String stationName) {
		shows.clear();
		for (Station station : allStations) {
			if (station.getName().length() > stationName.length()) {
				if (station.getName().contains(stationName)) {
					shows.add(station);
				}
			} else {
				if (stationName.contains(station.getName())) {
					shows.add(station);
				}
			}
		}
		stationAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化语音听写监听
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.i(Constants.LOG_TAG, "SpeechRecognizer init() code = " + code);
			if (code != 0) {
				Toast.makeText(SearchForTransferActivity.this,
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
				// Same parsing as the station search: sn 1 resets the buffer, each ws entry adds
				// the w text of its first cw candidate, and the ls piece fills the box.
				JSONObject resultJson = new JSONObject(results.getResultString());
				// sn:序号
				if (resultJson.getInt("sn") == 1) {
					ret = new StringBuffer();
				}
				JSONArray words = resultJson.getJSONArray("ws");
				for (int i = 0; i < words.length(); i++) {
					// 转写结果词，默认使用第一个结果
					JSONObject obj = words.getJSONObject(i).getJSONArray("cw")
							.getJSONObject(0);
					ret.append(obj.getString("w"));
				}
				if (resultJson.getBoolean("ls")) {
					String key = ret.toString().trim();
					// setText already runs the watcher's filter, so the call below filters the
					// same key a second time.
					editText.setText(key);
					// 模糊过滤站点
					filterStation(key);
				}
			} catch (JSONException e) {
				Log.i(Constants.LOG_TAG, e.getMessage());
			}
		}

		public void onError(SpeechError error) {

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ast_ib_mic:
			// A fresh dialog is configured on each tap and reports to mRecognizerDialogListener.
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
		case R.id.ast_ib_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes shows directly, since this list has no header or footer.
		Station station = shows.get(position);
		// The intent that started this screen is reused as the result and carries the picked
		// Station under Constants.DATA.
		Intent intent = this.getIntent();
		intent.putExtra(Constants.DATA, station);
		this.setResult(RESULT_OK, intent);
		finish();
	}
}
