/*
 * Tests the home page's list of nearby stations, a located city that differs from the chosen one,
 * and the city list. startNear sets a location fix, starts the app and waits until the list shows
 * rows; the row helpers read names or find a row by name. Tapping a station inserts its lines
 * below it as extra rows, fetched in the background, so tests wait for the row count to grow.
 * Another tap collapses them or moves the expansion to another station. holdTasks and runHeld let
 * a test decide when held fetches complete.
 */
package com.cymeto.bus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.CityActivity;
import com.cymeto.bus.activity.InitActivity;
import com.cymeto.bus.activity.TrackDiagramActivity;
import com.cymeto.bus.bean.ClockSite;
import com.cymeto.bus.utils.Constants;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 4, 5 and 6: stations near the user, a change of located city, and changing the city. */
public class HomeTest extends AppTest {

	/**
	 * Set by startNear, or directly by tests that start another way; the row helpers read
	 * stations.
	 */
	private BusplayActivity main;
	private ListView stations;

	/**
	 * The location is set before firstStart, so the home page queries stations around this fix.
	 */
	private void startNear(double lat, double lng, String city, String cityCode) {
		locate(lat, lng, city, cityCode);
		main = firstStart(0);
		stations = (ListView) main.findViewById(R.id.fh_lv_list_station);
		waitFor("the nearby stations", rows(stations, 1));
	}

	/**
	 * Ready only once the list is visible and has at least atLeast rows, so a hidden list holding
	 * old rows does not end the wait.
	 */
	private static Callable<Boolean> rows(final ListView list, final int atLeast) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() >= atLeast;
			}
		};
	}

	private String rowName(int position) {
		return text(row(stations, position), R.id.name);
	}

	/**
	 * Returns the first row with a matching name; a missing name throws AssertionError so the
	 * failure names the row.
	 */
	private int rowOf(String name) {
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			if (name.equals(rowName(i))) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void nearbyStationsExpandTheirLinesAndOpenTheTrackDiagram() {
		startNear(30.2645, 120.1500, "东城市", "101");
		assertEquals("人民广场", rowName(0));
		assertEquals("公交停车场", rowName(1));
		final int count = stations.getAdapter().getCount();
		tapRow(stations, 0);
		// Four line rows go under 人民广场, so the count grows from count to count + 4.
		waitFor("the lines of 人民广场", rows(stations, count + 4));
		View line = row(stations, 1);
		assertEquals("1路", text(line, R.id.name));
		assertEquals("火车站--东湖公园", text(line, R.id.interzonal));
		assertEquals("250 m", text(line, R.id.distance));
		assertEquals("0站", text(line, R.id.count));

		// Tapping a line row opens the track diagram in the by-name mode, flag 2, with this line
		// and station.
		tapRow(stations, 1);
		Intent track = shadowOf(main).getNextStartedActivity();
		assertEquals(TrackDiagramActivity.class.getName(), track.getComponent().getClassName());
		Bundle args = track.getBundleExtra(Constants.DATA);
		assertEquals(2, args.getInt(Constants.FLAG));
		assertEquals("1路", args.getString("lineName"));
		assertEquals("人民广场", args.getString("stationName"));
	}

	@Test
	public void tappingStationsTogglesAndMovesTheExpansion() {
		startNear(30.2645, 120.1500, "东城市", "101");
		final int count = stations.getAdapter().getCount();
		tapRow(stations, 0);
		waitFor("the lines of 人民广场", rows(stations, count + 4));
		// A second tap collapses the station, and a third restores its four rows, which are
		// checked with no wait.
		tapRow(stations, 0);
		assertEquals(count, stations.getAdapter().getCount());
		tapRow(stations, 0);
		assertEquals(count + 4, stations.getAdapter().getCount());

		// the lines of 火车站 (1路 both ways, 4路 both ways) replace those of 人民广场
		int trainStation = rowOf("火车站");
		tapRow(stations, trainStation);
		waitFor("the lines of 火车站", rows(stations, count + 4));
		// Collapsing the four rows of 人民广场 above 火车站 moves it up by four, and its first line row
		// follows directly at trainStation - 3.
		assertEquals(trainStation - 4, rowOf("火车站"));
		assertEquals("1路", rowName(trainStation - 3));
		assertEquals("人民广场", rowName(0));
		assertEquals("公交停车场", rowName(1));

		// Row 1, 公交停车场, has no lines: the tap closes the open expansion and only toasts.
		tapRow(stations, 1);
		waitFor("the notice for a station with no lines", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "没有经过本站点的线路，请等待线路更新……".equals(lastToast());
			}
		});
		assertEquals(count, stations.getAdapter().getCount());

		// The near button reloads the collapsed list and puts 人民广场 back at the top.
		main.findViewById(R.id.fh_bt_near).performClick();
		waitFor("the nearby stations again", rows(stations, count));
		assertEquals("人民广场", rowName(0));
	}

	@Test
	public void aStationWhoseLinesFailedFetchesThemAgain() {
		startNear(30.2645, 120.1500, "东城市", "101");
		// Row indices shift as expansions open and close, so 火车站 is looked up by name again before
		// each tap.
		List<Runnable> held = holdTasks();
		tapRow(stations, 0);
		runHeld(held, false);
		// the lines of 火车站 fail to come, then a tap on it again fetches them, not those of 人民广场
		tapRow(stations, rowOf("火车站"));
		runHeld(held, true);
		int trainStation = rowOf("火车站");
		tapRow(stations, trainStation);
		runHeld(held, false);
		// The four rows must be 火车站's own lines, 1路 and 4路 in both directions, not a reuse of
		// 人民广场's.
		assertEquals("[1路, 1路, 4路, 4路]", Arrays.asList(rowName(trainStation + 1), rowName(trainStation + 2),
				rowName(trainStation + 3), rowName(trainStation + 4)).toString());
	}

	@Test
	public void aRecreatedViewLeavesNoLocatorBehindTheClosedScreen() {
		locate(30.2645, 120.1500, "东城市", "101");
		main = firstStart(0);
		FragmentManager fragments = main.getSupportFragmentManager();
		Fragment home = fragments.findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
		// Detaching and attaching the home fragment recreates its view before the screen is
		// destroyed.
		fragments.beginTransaction().detach(home).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(home).commit();
		fragments.executePendingTransactions();
		controller(main).pause().stop().destroy();
		// a fix in another city reaches no locator of the closed screen
		locate(31.2300, 121.4700, "西城市", "102");
		// Five seconds of looper time let any locator still listening receive the fix in the other
		// city.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(app.getCityChanged());
	}

	@Test
	public void aFailedNearbyQuerySaysSo() throws Exception {
		// A latitude that is not a number makes the nearby query fail, and the page shows the
		// no-result hint instead of rows.
		editData("<station id=\"102\" name=\"人民广场\" lat=\"30.2645\"", "<station id=\"102\" name=\"人民广场\" lat=\"x\"");
		locate(30.2645, 120.1500, "东城市", "101");
		main = firstStart(0);
		// The hint view is found through the list's parent, where it sits beside the list.
		final View hint = ((View) main.findViewById(R.id.fh_lv_list_station).getParent()).findViewById(R.id.hint);
		waitFor("the hint", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "没有查询结果……".equals(text(hint, R.id.hint));
			}
		});
	}

	@Test
	public void aFixInAnotherCityOffersToSwitchToIt() {
		// The fix is in 西城市 while the first start picks 东城市, so the page offers the located city
		// in a banner.
		locate(31.2300, 121.4700, "西城市", "102");
		main = firstStart(0);
		final View banner = main.findViewById(R.id.rl_setnewcity);
		waitFor("the banner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.getVisibility() == View.VISIBLE;
			}
		});
		// Cancel only hides the banner. Confirm still works afterwards: it saves 西城市 and restarts
		// through InitActivity.
		main.findViewById(R.id.cancel_setnewcity).performClick();
		assertEquals(View.GONE, banner.getVisibility());

		main.findViewById(R.id.confirm_setnewcity).performClick();
		waitFor("the located city", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "西城市".equals(app.getSharedPreferences(Constants.CONFIG, 0).getString("city_name", null));
			}
		});
		waitFor("InitActivity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(main).peekNextStartedActivity();
				return next != null && InitActivity.class.getName().equals(next.getComponent().getClassName());
			}
		});
	}

	@Test
	public void aLocatedCityWithNoServiceSaysSo() {
		// 北城市 has no service data, so confirming only toasts and the service area stays 东城市.
		startNear(30.2645, 120.1500, "北城市", "103");
		main.findViewById(R.id.confirm_setnewcity).performClick();
		waitFor("the notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "所在城市暂无可用数据……".equals(lastToast());
			}
		});
		assertEquals("东城市", app.getServiceADD().getName());
	}

	@Test
	public void anotherCityClearsTheReminderAndStartsAgainTheSameOneJustCloses() {
		main = firstStart(0);
		app.setClockSite(null);
		main.findViewById(R.id.fh_bt_city).performClick();
		CityActivity city = follow(main, CityActivity.class);
		ListView cities = (ListView) city.findViewById(R.id.list_city);
		waitFor("the city list", rows(cities, 2));
		// Row 0 is the current city, so the list just closes and starts nothing.
		tapRow(cities, 0);
		assertTrue(city.isFinishing());
		assertNull(shadowOf(city).getNextStartedActivity());

		// A reminder is set so the switch to row 1, 西城市, can be seen clearing it, saving the city
		// and restarting through InitActivity.
		app.setClockSite(new ClockSite());
		main.findViewById(R.id.fh_bt_city).performClick();
		city = follow(main, CityActivity.class);
		cities = (ListView) city.findViewById(R.id.list_city);
		waitFor("the city list", rows(cities, 2));
		tapRow(cities, 1);
		assertTrue(city.isFinishing());
		assertNull(app.getClockSite());
		assertEquals("西城市", app.getSharedPreferences(Constants.CONFIG, 0).getString("city_name", null));
		assertEquals(InitActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
	}
}
