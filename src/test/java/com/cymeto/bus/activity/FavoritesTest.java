/*
 * Checks the favourites screen reached from the main screen's fh_bt_collect button after a first
 * start on city row 0. Favourites are written straight into the database with DBManager; then the
 * list rows, the track-diagram arguments that a row tap sends, the delete mode's ticking, and the
 * deletions from both list and database are checked.
 */
package com.cymeto.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.bean.Line;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 12: the favourites. */
public class FavoritesTest extends AppTest {

	private BusplayActivity main;

	private FavoritesActivity openFavorites() {
		main.findViewById(R.id.fh_bt_collect).performClick();
		return follow(main, FavoritesActivity.class);
	}

	/**
	 * Writes a favourite through DBManager directly, with no screen involved, on a Line that
	 * carries only an id, a name and a destination.
	 */
	private void keep(String station, int lineId, String lineName, String to) {
		Line line = new Line();
		line.setId(lineId);
		line.setName(lineName);
		line.setTostation(to);
		new DBManager(app).addFavorite(station, line);
	}

	private List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row reads as the line name, then the station, as in 1路 人民广场; row builds a fresh
			// view on each call.
			rows.add(text(row(list, i), R.id.afl_tv_car) + " " + text(row(list, i), R.id.afl_tv_station));
		}
		return rows;
	}

	@Test
	public void storedRowsOpenTheDiagramAndTickedRowsAreDeleted() {
		main = firstStart(0);
		keep("人民广场", 11, "1路", "东湖公园");
		keep("图书馆", 12, "2路", "北站");
		keep("科技园", 14, "4路", "科技园");
		keep("北站", 12, "2路", "北站");
		FavoritesActivity favorites = openFavorites();
		ListView list = (ListView) favorites.findViewById(R.id.fa_lv_list);
		assertEquals("[1路 人民广场, 2路 图书馆, 4路 科技园, 2路 北站]", rows(list).toString());

		tapRow(list, 1);
		Bundle args = shadowOf(favorites).getNextStartedActivity().getBundleExtra(Constants.DATA);
		// A favourite row opens the track diagram with FLAG 2 and its own line and station, as a
		// station's line row does in the search.
		assertEquals(2, args.getInt(Constants.FLAG));
		assertEquals("2路", args.getString("lineName"));
		assertEquals("图书馆", args.getString("stationName"));

		Button delete = (Button) favorites.findViewById(R.id.fa_bt_delete);
		delete.performClick();
		assertEquals("完成", delete.getText().toString());
		assertNull(delete.getBackground());
		// ticked, unticked and ticked again; rows after an earlier deleted one shift up
		tapRow(list, 1);
		tapRow(list, 3);
		tapRow(list, 0);
		tapRow(list, 0);
		tapRow(list, 0);
		// Ticked now are rows 1, 3 and 0, since three taps leave row 0 ticked, so 人民广场, 图书馆 and 北站
		// go, which matches the toast's 3, and 科技园 alone stays.
		delete.performClick();
		idle();
		assertEquals("3项删除成功……", lastToast());
		assertEquals("[4路 科技园]", rows(list).toString());
		// The deletion reaches the database as well as the adapter.
		List<Map<String, String>> left = new DBManager(app).queryFavorite(new String[] { Constants.CURRENT_NAME });
		assertEquals(1, left.size());
		assertEquals("科技园", left.get(0).get(Constants.CURRENT_NAME));
	}

	@Test
	public void anEmptyListSaysSo() {
		main = firstStart(0);
		FavoritesActivity favorites = openFavorites();
		favorites.findViewById(R.id.fa_bt_delete).performClick();
		assertEquals("收藏夹内容为空", lastToast());
	}
}
