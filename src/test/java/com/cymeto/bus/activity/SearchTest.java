/*
 * Drives the search screens as a user would, each test starting from a first start on city row 0
 * and reaching SearchActivity through the main screen's fh_et_edit box. Typed text is set directly
 * on the box and the lists are read at once. A tapped station's lines come from background work,
 * so those checks wait with waitForRows, or use holdTasks and runHeld where a fetch must run
 * offline. Voice input is answered through the latest AlertDialog, and the map test reads the
 * Baidu map's overlays.
 */
package com.cymeto.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7, 8 and 11: search of stations and lines, voice input and the map pick. */
public class SearchTest extends AppTest {

	private BusplayActivity main;

	private SearchActivity openSearch() {
		main.findViewById(R.id.fh_et_edit).performClick();
		return follow(main, SearchActivity.class);
	}

	/**
	 * Collects the name of each row except the clear footer; the adapter's count includes that
	 * footer, so a line history holding 2路 gives a count of 2, with the footer at position 1.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (row.getId() != R.id.clear) {
				names.add(text(row, R.id.name));
			}
		}
		return names;
	}

	/**
	 * Polls until the adapter holds exactly this many rows, failing after AppTest's 10 s.
	 */
	private static void waitForRows(final ListView list, final int count) {
		waitFor(count + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	private static void type(android.app.Activity screen, int box, String text) {
		((EditText) screen.findViewById(box)).setText(text);
	}

	@Test
	public void stationsFilterBothWaysExpandAndOpenALineKeepingHistory() {
		main = firstStart(0);
		SearchActivity search = openSearch();
		ListView stations = (ListView) search.findViewById(R.id.as_lv_stastion);
		type(search, R.id.as_et_edit, "人民");
		assertEquals("[人民广场, 人民医院]", names(stations).toString());
		// A word longer than a station name still keeps that station, and a word that matches
		// nothing leaves the earlier rows in place instead of emptying the list.
		type(search, R.id.as_et_edit, "人民广场东");
		assertEquals("[人民广场]", names(stations).toString());
		type(search, R.id.as_et_edit, "没有这站");
		assertEquals("[人民广场]", names(stations).toString());

		tapRow(stations, 0);
		// The count is awaited because the lines arrive from background work: the station, then
		// four line rows, each line listed twice.
		waitForRows(stations, 5);
		assertEquals("[人民广场, 1路, 1路, 2路, 2路]", names(stations).toString());
		tapRow(stations, 3);
		Intent track = shadowOf(search).getNextStartedActivity();
		assertEquals(TrackDiagramActivity.class.getName(), track.getComponent().getClassName());
		Bundle args = track.getBundleExtra(Constants.DATA);
		// A line row opened under a station sends FLAG 2 with that station's name, where the line
		// list in linesFilterAndOpenTheTrackDiagram sends FLAG 1.
		assertEquals(2, args.getInt(Constants.FLAG));
		assertEquals("2路", args.getString("lineName"));
		assertEquals("人民广场", args.getString("stationName"));
		// Destroyed so that the next openSearch builds a new SearchActivity, whose rows are
		// history read back from the database.
		controller(search).pause().stop().destroy();

		// reopened, the station and the line are in the history
		search = openSearch();
		ListView history = (ListView) search.findViewById(R.id.as_lv_stastion);
		assertEquals("[人民广场]", names(history).toString());
		((RadioButton) search.findViewById(R.id.as_rt_line)).performClick();
		// The line history holds 2路, the line opened above, while the station history holds the
		// station that was expanded.
		ListView lines = (ListView) search.findViewById(R.id.as_lv_line);
		assertEquals(View.VISIBLE, lines.getVisibility());
		assertEquals("[2路]", names(lines).toString());

		// the footer clears a history and its table
		tapRow(lines, 1);
		// Tapping the clear footer empties the line list and the city's lines table but leaves the
		// one stored station.
		assertEquals(0, lines.getAdapter().getCount());
		assertEquals(0, new DBManager(app).queryLines(app.getServiceADD().getId()).size());
		assertEquals(1, new DBManager(app).queryStations(app.getServiceADD().getId()).size());
	}

	@Test
	public void aNewWordLeavesNoStationExpanded() {
		main = firstStart(0);
		SearchActivity search = openSearch();
		ListView stations = (ListView) search.findViewById(R.id.as_lv_stastion);
		type(search, R.id.as_et_edit, "人民");
		tapRow(stations, 1);
		// Four rows: 人民广场, then 人民医院 with its two 2路 rows.
		waitForRows(stations, 4);
		type(search, R.id.as_et_edit, "图书馆");
		tapRow(stations, 0);
		waitForRows(stations, 5);
		// The new word replaced the list, so no 人民医院 rows remain; row 0 is 图书馆 and rows 1 to 4 are
		// its lines, which makes row 3 the first 4路 row.
		assertEquals("[图书馆, 2路, 2路, 4路, 4路]", names(stations).toString());
		tapRow(stations, 3);
		Bundle args = shadowOf(search).getNextStartedActivity().getBundleExtra(Constants.DATA);
		assertEquals("4路", args.getString("lineName"));
		assertEquals("图书馆", args.getString("stationName"));
	}

	@Test
	public void aStationWhoseLinesFailedFetchesThemAgain() {
		main = firstStart(0);
		SearchActivity search = openSearch();
		ListView stations = (ListView) search.findViewById(R.id.as_lv_stastion);
		type(search, R.id.as_et_edit, "人民");
		List<Runnable> held = holdTasks();
		tapRow(stations, 0);
		// With the network on, 人民广场's four line rows arrive and push 人民医院 to row 5; the next batch
		// then runs with no network, so that fetch fails.
		runHeld(held, false);
		// the lines of 人民医院 fail to come, then a tap on it again fetches them, not those of 人民广场
		tapRow(stations, 5);
		runHeld(held, true);
		tapRow(stations, 1);
		runHeld(held, false);
		assertEquals("[人民广场, 人民医院, 2路, 2路]", names(stations).toString());
	}

	@Test
	public void linesFilterAndOpenTheTrackDiagram() {
		main = firstStart(0);
		SearchActivity search = openSearch();
		((RadioButton) search.findViewById(R.id.as_rt_line)).performClick();
		ListView lines = (ListView) search.findViewById(R.id.as_lv_line);
		type(search, R.id.as_et_edit, "路");
		// Every line name contains 路, so all four show; 4路 narrows the list to one.
		assertEquals("[1路, 2路, 3路, 4路]", names(lines).toString());
		type(search, R.id.as_et_edit, "4路");
		assertEquals("[4路]", names(lines).toString());
		assertEquals("火车站--科技园", text(row(lines, 0), R.id.interzonal));
		tapRow(lines, 0);
		Bundle args = shadowOf(search).getNextStartedActivity().getBundleExtra(Constants.DATA);
		assertEquals(1, args.getInt(Constants.FLAG));
		assertEquals("4路", args.getString("lineName"));
		// Opening a line also stores it first in the current city's line history.
		assertEquals("4路", new DBManager(app).queryLines(app.getServiceADD().getId()).get(0).getName());
	}

	/**
	 * Answers the dialog the mic button opened: fills its first EditText, presses the positive
	 * button, then runs the main looper so that the result reaches the screen.
	 */
	private static void say(String words) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView()).setText(words);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first search for the first EditText in child order; returns null when the tree has
	 * none, and the loop stops at once for a view that is not a ViewGroup.
	 */
	private static EditText find(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void voiceInputFillsTheBoxAndFiltersStations() {
		main = firstStart(0);
		SearchActivity search = openSearch();
		search.findViewById(R.id.as_ib_mic).performClick();
		say("图书馆");
		assertEquals("图书馆", text(search, R.id.as_et_edit));
		assertEquals("[图书馆]", names((ListView) search.findViewById(R.id.as_lv_stastion)).toString());

		SearchForTransferActivity pick = open(SearchForTransferActivity.class, new Intent());
		pick.findViewById(R.id.ast_ib_mic).performClick();
		say("人民");
		assertEquals("人民", text(pick, R.id.ast_et_edit));
		assertEquals("[人民广场, 人民医院]", names((ListView) pick.findViewById(R.id.ast_lv_stastion)).toString());
	}

	@Test
	public void mapPickMarksNearbyStationsAndOpensTheSearch() {
		// The GPS fix is set before the first start, and the map is found centred on exactly
		// 30.2645, compared with a tolerance of 1e-9.
		locate(30.2645, 120.1500, "东城市", "101");
		main = firstStart(0);
		// a station in the history
		SearchActivity search = openSearch();
		type(search, R.id.as_et_edit, "人民广场");
		tapRow((ListView) search.findViewById(R.id.as_lv_stastion), 0);
		controller(search).pause().stop().destroy();
		main.findViewById(R.id.fh_bt_map).performClick();
		SelectInBaiduMapActivity pick = follow(main, SelectInBaiduMapActivity.class);
		final BaiduMap map = ((MapView) pick.findViewById(R.id.bmapView)).getMap();
		waitFor("the markers", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !map.getOverlays().isEmpty();
			}
		});
		assertEquals(17f, map.getMapStatus().zoom, 0);
		assertEquals(30.2645, map.getMapStatus().target.latitude, 1e-9);
		// The first of the six markers is 人民广场, the station put in the history above.
		assertEquals("人民广场", ((Marker) map.getOverlays().get(0)).getExtraInfo().getString("stationName"));
		assertEquals(6, map.getOverlays().size());

		// Moves the centre 0.018 degrees north, about 2 km (0.018 × 111 km) from the fix;
		// near_station then marks the stations around the new centre.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30.2825, 120.1500)));
		pick.findViewById(R.id.near_station).performClick();
		waitFor("the markers near the centre", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !map.getOverlays().isEmpty();
			}
		});
		List<String> marked = new ArrayList<String>();
		for (Overlay overlay : map.getOverlays()) {
			marked.add(((Marker) overlay).getExtraInfo().getString("stationName"));
		}
		// The markers are replaced, not added to: only the three near the new centre remain, in
		// this order.
		assertEquals("[新村, 会展中心, 科技园]", marked.toString());

		assertTrue(map.tapMarker((Marker) map.getOverlays().get(1)));
		// the search opens on the tapped station, not on the history
		search = follow(pick, SearchActivity.class);
		// Marker 1 is 会展中心, so the search opens with that word and lists only that station.
		assertEquals("会展中心", text(search, R.id.as_et_edit));
		assertEquals("[会展中心]", names((ListView) search.findViewById(R.id.as_lv_stastion)).toString());
	}
}
