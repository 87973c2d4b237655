/*
 * Drives the transfer-search screen: the user picks start and end stations through a search
 * activity, can swap them, and opens a detail screen for the route. Past searches for the current
 * service area are loaded from the local database into transferPlans, which backs the
 * SimpleAdapter. Each search that returns OK is appended to that list. A footer view, inflated
 * once in onCreate and reused, clears both the list and the stored table. The DBManager created in
 * onCreate is closed in onDestroy.
 */
package com.cymeto.bus.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.SearchForTransferActivity;
import com.cymeto.bus.activity.TransferDetialActivity;
import com.cymeto.bus.bean.ServiceADD;
import com.cymeto.bus.bean.Station;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferFragment extends Fragment implements View.OnClickListener{

	/**
	 * Request codes that onActivityResult uses to tell which launched screen is answering.
	 */
	private static int START_REQUEST = 1000;
	private static int END_REQUEST = 1001;
	private static int HISTORY_REQUEST = 1002;
	private BusplayActivity activity;
	private BusplayApplication application;
	private ServiceADD serviceADD;

	private ImageButton cut;
	private TextView startEdit;
	private TextView endEdit;
	private ImageButton search;

	private Station start;
	private Station end;
	private View clear;
	private ListView itemList;
	private TextView hint;
	// 保存查询计划
	private List<Map<String, Object>> transferPlans = new ArrayList<Map<String, Object>>();
	/**
	 * Each row shows only its DATA entry in the name view; the other keys ride along for the item
	 * click handler.
	 */
	private SimpleAdapter simpleAdapter;
	private DBManager dbManager;

	public static TransferFragment newInstance() {
		TransferFragment fragment = new TransferFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BusplayActivity) getActivity();
		application = (BusplayApplication) activity.getApplicationContext();
		serviceADD = application.getServiceADD();
		dbManager = new DBManager(activity);
		// Inflated once per fragment, so the same footer instance is added and removed across
		// calls; the getFooterViewsCount checks keep it from being added twice.
		clear = View.inflate(activity, R.layout.clear_button, null);
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(dbManager!=null){
			dbManager.closeDB();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_transfer, container,
				false);

		cut = (ImageButton) view.findViewById(R.id.ft_ib_cut);
		cut.setOnClickListener(this);

		startEdit = (TextView) view.findViewById(R.id.start);
		startEdit.setOnClickListener(this);

		endEdit = (TextView) view.findViewById(R.id.end);
		endEdit.setOnClickListener(this);

		search = (ImageButton) view.findViewById(R.id.ft_ib_search);
		search.setOnClickListener(this);

		hint = (TextView) view.findViewById(R.id.hint);
		simpleAdapter = new SimpleAdapter(activity, transferPlans,
				R.layout.transfer_item, new String[] { Constants.DATA },
				new int[] { R.id.name });
		itemList = (ListView) view.findViewById(R.id.ft_lv_listview);
		itemList.addFooterView(clear);
		itemList.setAdapter(simpleAdapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer's root has id clear, which is how a tap on it is told apart from a
				// history row.
				if (R.id.clear == view.getId()) {
					// Empties the in-memory list, detaches the footer and wipes the stored rows of
					// TRANSFER_TABLE, so the screen and the database stay in step.
					transferPlans.clear();
					itemList.removeFooterView(clear);
					simpleAdapter.notifyDataSetChanged();
					// TransferDetialActivity closes the shared connection when it is destroyed
					dbManager.openDB();
					dbManager.clear(Constants.TRANSFER_TABLE);
				}else{
					// Each row map carries START_ID, START_NAME, END_ID and END_NAME, written
					// either by the database query or by onActivityResult.
					Map<String, Object> map =(Map<String, Object>) parent.getAdapter().getItem(position);
					start =	new Station();
					start.setId((Integer)map.get(Constants.START_ID));
					start.setName((String)map.get(Constants.START_NAME));
					startEdit.setText(start.getName());
					end = new Station();
					end.setId((Integer)map.get(Constants.END_ID));
					end.setName((String)map.get(Constants.END_NAME));
					endEdit.setText(end.getName());
					
					Intent intent = new Intent(activity, TransferDetialActivity.class);
					intent.putExtra(Constants.DATA, 2);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					// Started with startActivity, not for a result, so replaying a history row
					// never appends a new row.
					startActivity(intent);
				}
			}

		});

		queryPlanHistory();
		return view;
	}

	/**
	 * Must run after onCreateView has bound hint and itemList, since it touches both.
	 */
	public void queryPlanHistory() {
		List<Map<String, Object>> historyPlans = dbManager
				.queryTransfer(serviceADD.getId());
		// A null or empty history shows the hint and hides the list; transferPlans itself is left
		// as it was.
		if (null == historyPlans  || historyPlans.size() <= 0) {
			hint.setText("没有历史纪录……");
			hint.setVisibility(View.VISIBLE);
			itemList.setVisibility(View.GONE);
			itemList.removeFooterView(clear);
			return;
		}
		// Replaces the list contents rather than appending, so a repeated call does not duplicate
		// rows.
		transferPlans.clear();
		transferPlans.addAll(historyPlans);
		if (itemList.getFooterViewsCount() == 0) {
			itemList.addFooterView(clear);
		}
		simpleAdapter.notifyDataSetChanged();
		hint.setVisibility(View.GONE);
		itemList.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ft_ib_cut:
			// Swap rules: with only one station set it moves to the other field, so start A with
			// no end becomes no start with end A; with both set they are exchanged; with neither
			// set nothing happens.
			if (null == start && null == end) {
				break;
			}
			if (null != start && null == end) {
				startEdit.setText("");
				end = start;
				start = null;
				endEdit.setText(end.getName());
				break;
			}
			if (null == start && null != end) {
				endEdit.setText("");
				start = end;
				end = null;
				startEdit.setText(start.getName());
				break;
			}
			if (null != start && null != end) {
				Station temp = start;
				start = end;
				end = temp;
				startEdit.setText(start.getName());
				endEdit.setText(end.getName());
			}
			break;
		case R.id.start:
			Intent sIntent = new Intent(activity,
					SearchForTransferActivity.class);
			startActivityForResult(sIntent, START_REQUEST);
			break;
		case R.id.end:
			Intent eIntent = new Intent(activity,
					SearchForTransferActivity.class);
			startActivityForResult(eIntent, END_REQUEST);
			break;
		case R.id.ft_ib_search:
			// A search needs both stations; otherwise the tap is ignored.
			if (null != start && null != end) {
				Intent intent = new Intent(activity,
						TransferDetialActivity.class);
				intent.putExtra(Constants.FLAG, 1);
				intent.putExtra("start", start);
				intent.putExtra("end", end);
				startActivityForResult(intent, HISTORY_REQUEST);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as leaving with back, changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == START_REQUEST) {
				// The search activity returns the chosen Station as a Parcelable under DATA.
				start = data.getParcelableExtra(Constants.DATA);
				startEdit.setText(start.getName());
			} else if (requestCode == END_REQUEST) {
				end = data.getParcelableExtra(Constants.DATA);
				endEdit.setText(end.getName());
			} else if (requestCode == HISTORY_REQUEST) {

				// This is the first entry after an empty history, so the list replaces the hint
				// again.
				if (transferPlans.size() == 0) {
					hint.setVisibility(View.GONE);
					itemList.setVisibility(View.VISIBLE);
				}
				if (itemList.getFooterViewsCount() == 0) {
					itemList.addFooterView(clear);
				}
				// Builds a row shaped like the database rows; a missing id extra defaults to 0.
				// The display text joins the names, so start "A" and end "B" give "A -- B".
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(Constants.START_ID, data.getIntExtra(Constants.START_ID, 0));
				map.put(Constants.START_NAME, data.getStringExtra(Constants.START_NAME));
				map.put(Constants.END_ID, data.getIntExtra(Constants.END_ID, 0));
				map.put(Constants.END_NAME, data.getStringExtra(Constants.END_NAME));
				map.put(Constants.DATA, data.getStringExtra(Constants.START_NAME)
						+ " -- " + data.getStringExtra(Constants.END_NAME));
				transferPlans.add(map);
				// The adapter exists only once onCreateView has run, hence the null check before
				// refreshing.
				if (null != simpleAdapter) {
					simpleAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
