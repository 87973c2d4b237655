/*
 * Shows saved favorites (line, direction, current station) from the local database and supports
 * batch deletion. The list object is created once and shared with the SimpleAdapter, so onResume
 * refills it in place from the database. A single delete button toggles between browsing and
 * editing. While editing, row taps toggle entries in the ListView's checked-position array and
 * highlight the rows, and a second press of the button removes every checked row from both the
 * database and the list. While browsing, a tap opens the track diagram for that row's line and
 * station.
 */
package com.cymeto.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cymeto.bus.BusplayApplication;
import com.cymeto.bus.R;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 显示当前收藏夹的内容
 *
 */
public class FavoritesActivity extends Activity implements
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,AbsListView.MultiChoiceModeListener {

	/** favorites用来显示收藏的数据 */
	private List<Map<String, String>> favorites;
	/** listView用来显示收藏列表 */
	private ListView listView;
	/** adapter为listView的适配器 */
	private SimpleAdapter adapter;
	
	private ActionMode.Callback modeCallBack;
	
	/** dbManager为数据库的管理变量 */
	private DBManager dbManager;
	private BusplayApplication application;
	
	/**
	 * The list exists before onCreate so the adapter can wrap it; afterwards its contents change
	 * only in place.
	 */
	public FavoritesActivity() {
		favorites = new ArrayList<Map<String, String>>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		application = (BusplayApplication) getApplicationContext();
		dbManager = new DBManager(this);
		final ImageButton back = (ImageButton) this.findViewById(R.id.fa_ib_back);
		final TextView favoriteTitle = (TextView) this.findViewById(R.id.fa_tv_favoriteTitle);
		/*
			 * 设置back按钮返回上一页面
			 */
		final Button delete=(Button)findViewById(R.id.fa_bt_delete);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's background doubles as the mode flag: non-null means browsing and
				// null means editing. The first branch enters editing and the second restores browsing.
				if(delete.getBackground()!=null&&listView.getCount()!=0){//进入编辑状态
					back.setVisibility(View.GONE);
					favoriteTitle.setVisibility(View.GONE);
					delete.setBackground(null);
					delete.setText("完成");
					delete.setTextColor(getResources().getColor(R.color.white));
					// Modal multi-choice is also the state onItemClick checks to tell editing from
					// browsing.
					listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
					// Edit mode starts with no rows checked.
					listView.setItemChecked(0, true);//首先选中第一个后，再清除
					listView.clearChoices();
					Log.i("item 0的状态 :",""+listView.getCheckedItemPositions().size());
				}else if(delete.getBackground()==null&&listView.getCount()!=0){//完成删除操作,退出编辑状态
					back.setVisibility(View.VISIBLE);
					favoriteTitle.setVisibility(View.VISIBLE);
					// Counts the rows already removed, used to shift the positions that follow.
					int deleted=0;
					boolean anyDeleted = false;
					if(listView.getCheckedItemPositions().size()>0){
						SparseBooleanArray checkedList=listView.getCheckedItemPositions();
						// The array's keys are positions in ascending order, so each removal
						// shifts the later rows down by one: with rows 1 and 3 checked, row 1 is
						// removed, then key 3 becomes index 2, which holds the old row 3.
						for(int i=0;i<checkedList.size();i++){
							// Entries set back to false by onItemClick stay in the array and are
							// skipped here.
							if(checkedList.valueAt(i)){
								int pos = checkedList.keyAt(i);
								pos -= deleted;
								Map<String, String> map = favorites.get(pos);
								// The database row is matched by line name and current station
								// name.
								dbManager.deleteFavorite(map.get(Constants.LINE_NAME),map.get(Constants.CURRENT_NAME));
								favorites.remove(pos);
								anyDeleted = true;
								deleted++;
							}
						}
						// A report goes to the application's handler only when a row was actually
						// removed, e.g. "2项删除成功".
						if (anyDeleted) {
							Message msg = application.msgHandler.obtainMessage();
							msg.obj = deleted + "项删除成功";
							application.msgHandler.sendMessage(msg);
						}
					}
					// Restoring the background puts the button back in browsing mode for the next
					// click test.
					delete.setBackgroundResource(R.drawable.delete);
					delete.setText(null);
					// Re-attaching the adapter rebuilds the rows from the shortened list, dropping
					// the highlight backgrounds painted in onItemClick.
					listView.setAdapter(adapter);
					// With choice mode NONE, taps open the track diagram again.
					listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				}else{
					// Reached whenever the list has no rows.
					application.popToast(FavoritesActivity.this, "收藏夹内容为空");
				}
			}
		});

		/*
		 * 生成收藏夹的listView
		 */
		listView=(ListView)findViewById(R.id.fa_lv_list);
		// Keys map to row views in order: line name, destination station, current station.
		adapter=new SimpleAdapter(this, favorites,
				R.layout.activity_favorites_item, new String[] { Constants.LINE_NAME,
						Constants.LINE_TOSTATION , Constants.CURRENT_NAME }, new int[] {
						R.id.afl_tv_car, R.id.afl_tv_direction, R.id.afl_tv_station });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setMultiChoiceModeListener(this);
	}

	/**
	 * 使收藏夹内容与数据库数据同步
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Clear plus addAll keeps the list reference the adapter holds; assigning a new list would
		// leave the adapter showing the old rows.
		favorites.clear();
		favorites.addAll(dbManager.queryFavorite(new String[] { Constants.CURRENT_NAME,
				Constants.LINE_ID, Constants.LINE_NAME, Constants.LINE_TOSTATION }));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 收藏夹中item点击后的响应事件处理，查看该线路的运行情况
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// While editing, the tap toggles the ListView's own checked-position array directly and
		// paints the row; the delete handler later reads that same array.
		if(listView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE_MODAL){
			if(listView.getCheckedItemPositions().get(position)){
				listView.getCheckedItemPositions().put(position, false);
				view.setBackground(null);
			}else{
				listView.getCheckedItemPositions().put(position, true);
				view.setBackgroundColor(getResources().getColor(R.color.color_primary));
			}
		}else{
			// While browsing, TrackDiagramActivity is started with FLAG 2 and the line and station
			// names packed into a bundle under DATA.
			Map<String, String> item = favorites.get(position);
			Intent intent = new Intent(this, TrackDiagramActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt(Constants.FLAG, 2);
			bundle.putString("lineName", item.get(Constants.LINE_NAME));
			bundle.putString("stationName", item.get(Constants.CURRENT_NAME));
			intent.putExtra(Constants.DATA, bundle);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
			// Returning false leaves the long press unconsumed.
			return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning false cancels the action mode, so no contextual bar appears; editing is driven
		// by the delete button instead.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Checked rows are cleared whenever an action mode ends.
		listView.clearChoices();
	}


	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// Each check change refreshes the mode and redraws the rows.
		mode.invalidate();
		adapter.notifyDataSetChanged();
	}
}
