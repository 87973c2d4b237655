/*
 * Exercises the track diagram and line map screens. openDiagram opens a diagram with a mode flag,
 * line name, station name and station id, and keeps the activity and its station list for the row
 * helpers. Those helpers read names, numbering and highlight colours. Bus positions arrive
 * asynchronously, so waitForBuses and the map tests poll until the road or the map overlays reach
 * the expected state. The map helpers pick overlays by their options class and tell bus markers
 * from station markers by whether extra info is set. The last test checks heading icons at
 * boundary angles on a built but uncreated activity.
 */
package com.cymeto.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 9, 10 and 12: the track diagram, the line map and the favourites. */
public class TrackTest extends AppTest {

	/**
	 * Set by openDiagram and read by every helper below, so a test must open a diagram before
	 * using them.
	 */
	private TrackDiagramActivity track;
	private LinearLayout list;

	private void openDiagram(int flag, String lineName, String stationName, int stationId) {
		track = openTrack(flag, lineName, stationName, stationId);
		list = (LinearLayout) track.findViewById(R.id.stations_list);
	}

	/**
	 * Collects the drawn names in row order and, on the way, asserts that rows are numbered 1, 2,
	 * 3 and so on, so a skipped or misnumbered row fails here.
	 */
	private List<String> drawn() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(String.valueOf(i + 1), text(list.getChildAt(i), R.id.index));
			names.add(text(list.getChildAt(i), R.id.name));
		}
		return names;
	}

	/**
	 * The target row's name is drawn in red_hint and the other rows in font_primary, which is how
	 * the tests find the selection.
	 */
	private int colour(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getCurrentTextColor();
	}

	/**
	 * Both the bus count and the speed label must match at the same time, so a road with the right
	 * count but a stale speed does not end the wait.
	 */
	private void waitForBuses(final int count, final String speed) {
		final RelativeLayout road = (RelativeLayout) track.findViewById(R.id.road);
		waitFor(count + " buses on the road", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return road.getChildCount() == count && speed.equals(text(track, R.id.speed));
			}
		});
	}

	@Test
	public void diagramDrawsTheTargetsDirectionBusesAndTheOtherDirection() throws Exception {
		// listed after 502 in the data, and before 市政府 (idx 2) behind 502, 506 is its nearest up bus
		editData("<bus vid=\"505\"", "<bus vid=\"506\" line=\"11\" dir=\"1\" idx=\"1\" rat=\"0.5\" sp=\"18\"/><bus vid=\"505\"");
		firstStart(0);
		// Flag 2 matches the target by name and flag 4 by id, as the next test shows with a name
		// that matches nothing.
		openDiagram(2, "1路", "市政府", 0);
		// 市政府 stands in both directions: the later, down, match wins
		assertEquals("[东湖公园, 体育馆, 市政府, 人民广场, 火车站]", drawn().toString());
		// Index 2 is 市政府 in the five-station list asserted above.
		assertEquals(track.getResources().getColor(R.color.red_hint), colour(2));
		assertEquals("市政府", text(track, R.id.ftd_tv_stationname));
		waitForBuses(1, "25.0");
		assertEquals("1", text(track, R.id.staton_count));

		// Turning reverses the order; the highlight stays at index 2 because the middle of five
		// stations maps to itself.
		track.findViewById(R.id.flc_bt_turn).performClick();
		assertEquals("[火车站, 人民广场, 市政府, 体育馆, 东湖公园]", drawn().toString());
		assertEquals(track.getResources().getColor(R.color.red_hint), colour(2));
		// After the turn three buses run, including the added 506, and the speed reads 18.0, the
		// sp of 506.
		waitForBuses(3, "18.0");
		assertEquals("1", text(track, R.id.staton_count));
		RelativeLayout road = (RelativeLayout) track.findViewById(R.id.road);
		// Each bus view must have a larger left margin than the next one, so the buses are laid
		// out in strictly descending position.
		for (int i = 1; i < 3; i++) {
			assertTrue(((RelativeLayout.LayoutParams) road.getChildAt(i - 1).getLayoutParams()).leftMargin
					> ((RelativeLayout.LayoutParams) road.getChildAt(i).getLayoutParams()).leftMargin);
		}

		// The popup names the start station of the shown direction and holds two first-and-last
		// timetables.
		track.findViewById(R.id.ftd_ib_more).performClick();
		PopupWindow info = shadowOf(app).getLatestPopupWindow();
		assertEquals("火车站", text(info.getContentView(), R.id.lp_tv_start));
		assertEquals("首末班时间：06:00-22:00", text(info.getContentView(), R.id.start_time));
		assertEquals("首末班时间：06:30-22:30", text(info.getContentView(), R.id.end_time));
	}

	@Test
	public void targetStationIsMatchedByIdOrByNameInItsDirection() {
		firstStart(0);
		// No station has this name, so the only way to match is id 104, which is 体育馆 at row 1.
		openDiagram(4, "1路", "不看名称", 104);
		assertEquals("体育馆", text(track, R.id.ftd_tv_stationname));
		assertEquals("体育馆", text(list.getChildAt(1), R.id.name));
		assertEquals(track.getResources().getColor(R.color.red_hint), colour(1));
		// The first diagram is torn down before the helper fields move to the next one.
		controller(track).pause().stop().destroy();

		// a line with no down stations keeps the up direction and cannot turn
		openDiagram(2, "3路", "会展中心", 0);
		assertEquals(track.getResources().getColor(R.color.red_hint), colour(1));
		// The refusal toast shows once the looper has run, and the drawn order stays the up
		// direction.
		track.findViewById(R.id.flc_bt_turn).performClick();
		idle();
		assertEquals("单向环形线路……", lastToast());
		assertEquals("[科技园, 会展中心, 体育馆, 新村]", drawn().toString());
	}

	@Test
	public void aSelectionMissingFromTheOtherDirectionIsDropped() throws Exception {
		editData("up=\"110 111 104 112\" down=\"\"", "up=\"110 111 104 112\" down=\"112 111\"");
		firstStart(0);
		openDiagram(1, "3路", null, 0);
		// Row 2 is 体育馆; after the turn it is absent, so the selection clears and the name label is
		// empty until row 0 is chosen.
		list.getChildAt(2).findViewById(R.id.name).performClick();
		track.findViewById(R.id.flc_bt_turn).performClick();
		assertEquals("[新村, 会展中心]", drawn().toString());
		assertEquals("", text(track, R.id.ftd_tv_stationname));
		list.getChildAt(0).findViewById(R.id.name).performClick();
		assertEquals("新村", text(track, R.id.ftd_tv_stationname));
		assertEquals(track.getResources().getColor(R.color.red_hint), colour(0));
		assertEquals(track.getResources().getColor(R.color.font_primary), colour(1));
	}

	@Test
	public void selectingAStationFavouritesItOnceAndOpensTheLineMap() {
		firstStart(0);
		openDiagram(1, "2路", null, 0);
		assertEquals("[大学城, 图书馆, 人民广场, 人民医院, 北站]", drawn().toString());
		// With no station selected, both save and map refuse with a toast, and no activity starts.
		track.findViewById(R.id.keep).performClick();
		idle();
		assertEquals("您尚未选择站点！！……", lastToast());
		track.findViewById(R.id.flc_bt_map).performClick();
		assertEquals("请选择目标站点", lastToast());
		assertNull(shadowOf(track).getNextStartedActivity());

		list.getChildAt(3).findViewById(R.id.name).performClick();
		assertEquals("人民医院", text(track, R.id.ftd_tv_stationname));
		assertEquals(track.getResources().getColor(R.color.red_hint), colour(3));
		// Picking another row moves the highlight: row 3 returns to font_primary, and row 1, 图书馆,
		// becomes the target.
		list.getChildAt(1).findViewById(R.id.name).performClick();
		assertEquals(track.getResources().getColor(R.color.font_primary), colour(3));
		assertEquals("图书馆", text(track, R.id.ftd_tv_stationname));

		track.findViewById(R.id.keep).performClick();
		idle();
		assertEquals("站点收藏成功！！……", lastToast());
		// A second save of the same station is reported as a duplicate, and the database still
		// holds one favourite.
		track.findViewById(R.id.keep).performClick();
		idle();
		assertEquals("您已收藏该站点！！……", lastToast());
		assertEquals(1, new DBManager(app).queryFavorite(new String[] { Constants.LINE_NAME }).size());

		track.findViewById(R.id.flc_bt_map).performClick();
		Bundle args = shadowOf(track).getNextStartedActivity().getBundleExtra(Constants.DATA);
		assertEquals("图书馆", args.getString(Constants.STATION_NAME));
		// The map receives every station of the shown direction, five for this line.
		assertEquals(5, args.getParcelableArrayList("stations").size());
	}

	/**
	 * Filters the map overlays by the class of their options, so polylines and markers can be
	 * counted apart.
	 */
	private static List<Overlay> of(BaiduMap map, Class<?> options) {
		List<Overlay> found = new ArrayList<Overlay>();
		for (Overlay overlay : map.getOverlays()) {
			if (options.isInstance(overlay.getOptions())) {
				found.add(overlay);
			}
		}
		return found;
	}

	/**
	 * Bus markers are those with no extra info. Returns the icon resource of the first one, or 0
	 * while none is drawn, which the waits treat as not ready.
	 */
	private static int busIcon(BaiduMap map) {
		for (Overlay overlay : of(map, MarkerOptions.class)) {
			if (((Marker) overlay).getExtraInfo() == null) {
				return ((MarkerOptions) overlay.getOptions()).getIcon().getResourceId();
			}
		}
		return 0;
	}

	@Test
	public void lineMapDrawsThePathStationsAndHeadingsOfTheBuses() throws Exception {
		firstStart(0);
		openDiagram(2, "1路", "市政府", 0);
		track.findViewById(R.id.flc_bt_map).performClick();
		LineMapActivity lineMap = follow(track, LineMapActivity.class);
		assertEquals("1路", text(lineMap, R.id.alm_lable));
		final BaiduMap map = ((MapView) lineMap.findViewById(R.id.bmapView)).getMap();
		waitFor("the bus on the map", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return busIcon(map) != 0;
			}
		});
		// The path polyline has one point per station, five for this line.
		assertEquals(5, ((PolylineOptions) of(map, PolylineOptions.class).get(0).getOptions()).getPoints().size());
		assertEquals(16f, map.getMapStatus().zoom, 0);
		assertEquals(30.2690, map.getMapStatus().target.latitude, 1e-9);
		// the bus rides down from 体育馆 to 市政府: south
		assertEquals(R.drawable.n, busIcon(map));

		List<Overlay> stations = new ArrayList<Overlay>();
		for (Overlay overlay : of(map, MarkerOptions.class)) {
			if (((Marker) overlay).getExtraInfo() != null) {
				stations.add(overlay);
				assertTrue(overlay.isVisible());
			}
		}
		assertEquals(5, stations.size());
		// Zooming out to 15 hides the station markers and zooming back to 16 shows them again, so
		// their visibility follows the zoom level.
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(15f));
		assertFalse(stations.get(0).isVisible());
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(16f));
		assertTrue(stations.get(0).isVisible());

		// five seconds on, the moved bus replaces the old marker: west, from 东湖公园 to 体育馆
		editData("<bus vid=\"503\" line=\"11\" dir=\"2\" idx=\"1\"", "<bus vid=\"503\" line=\"11\" dir=\"2\" idx=\"0\"");
		waitFor("the moved bus", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return busIcon(map) == R.drawable.x;
			}
		});
		// Six markers remain, five stations and one bus, so the moved bus replaced its old marker
		// instead of being added beside it.
		assertEquals(6, of(map, MarkerOptions.class).size());

		lineMap.findViewById(R.id.alm_back).performClick();
		assertTrue(lineMap.isFinishing());
	}

	@Test
	public void aLineMapLeftBeforeItsPathComesPollsNothing() throws Exception {
		firstStart(0);
		openDiagram(2, "1路", "市政府", 0);
		track.findViewById(R.id.flc_bt_map).performClick();
		// The diagram is closed first, so only the line map can still schedule work.
		controller(track).pause().stop().destroy();
		// From here on, posted tasks are held rather than run, so the map can be closed before its
		// path request finishes.
		List<Runnable> held = holdTasks();
		LineMapActivity lineMap = follow(track, LineMapActivity.class);
		controller(lineMap).pause().stop().destroy();
		// The held work runs after the map is destroyed. The pause gives any further poll time to
		// be posted, and none may be.
		runHeld(held, false);
		Thread.sleep(1500);
		assertTrue("polls of a closed line map", held.isEmpty());
	}

	@Test
	public void headingIconsCoverTheirRanges() {
		// Only the map SDK is initialised; the activity is built but not created, and
		// getViewBitmap is called on that bare instance.
		SDKInitializer.initialize(app);
		LineMapActivity lineMap = Robolectric.buildActivity(LineMapActivity.class).get();
		// Angles sit on and beside each quarter boundary. Exact 0, 90, 180 and 270 each have their
		// own icon, the open range between two of them shares one icon, and 360 and -1 both get
		// the same separate icon.
		int[] angles = { 0, 1, 89, 90, 91, 179, 180, 181, 269, 270, 271, 359, 360, -1 };
		int[] icons = { R.drawable.b, R.drawable.db, R.drawable.db, R.drawable.d, R.drawable.dn, R.drawable.dn,
				R.drawable.n, R.drawable.xn, R.drawable.xn, R.drawable.x, R.drawable.xb, R.drawable.xb, R.drawable.p,
				R.drawable.p };
		for (int i = 0; i < angles.length; i++) {
			assertEquals("angle " + angles[i], icons[i], lineMap.getViewBitmap(angles[i]).getResourceId());
		}
	}
}
