/*
 * Drives the transfer tab of BusplayActivity under Robolectric. Each start or end station is
 * picked through SearchForTransferActivity, and its result is handed back to the main screen by
 * hand. A search opens TransferDetialActivity, whose plan list and leg rows are flattened to
 * strings for the assertions. The tests then check the saved history, the swap button and the
 * message for station pairs with no plan. Every helper reads the field main, so each test must set
 * it with firstStart before calling any of them.
 */
package com.cymeto.bus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.SearchForTransferActivity;
import com.cymeto.bus.activity.TrackDiagramActivity;
import com.cymeto.bus.activity.TransferDetialActivity;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.DBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 13: transfer plans and their history. */
public class TransferTest extends AppTest {

	/**
	 * Set at the start of each test; pick, search and back all use it.
	 */
	private BusplayActivity main;

	/** Taps a field, types a name in SearchForTransferActivity and takes the first station. */
	private void pick(int field, String name) {
		main.findViewById(field).performClick();
		// The click only queues the intent on the main screen's shadow; the search screen is built
		// from that same intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		SearchForTransferActivity search = open(SearchForTransferActivity.class, intent);
		((EditText) search.findViewById(R.id.ast_et_edit)).setText(name);
		// Row 0 is the first station the typed name leaves in the list.
		tapRow((ListView) search.findViewById(R.id.ast_lv_stastion), 0);
		// The search screen's result code and intent are passed back through the shadow, keyed by
		// the starting intent, so the main screen gets the station.
		shadowOf(main).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	private TransferDetialActivity search() {
		main.findViewById(R.id.ft_ib_search).performClick();
		return plans(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * The wait ends on either outcome: the plan view turning visible, or the hint leaving its
	 * in-progress text (for example, when no plan is found).
	 */
	private TransferDetialActivity plans(Intent intent) {
		final TransferDetialActivity plans = open(TransferDetialActivity.class, intent);
		waitFor("the plans", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return plans.findViewById(R.id.atd_view).getVisibility() == View.VISIBLE
						|| !"正在查询……".equals(text(plans, R.id.hint));
			}
		});
		return plans;
	}

	/** Presses back on the plans, hands the result to the main screen and closes the plans. */
	private void back(TransferDetialActivity plans, Intent started) {
		plans.findViewById(R.id.atd_back).performClick();
		// The result is read after the back click has set it, and it is handed over before the
		// plans are destroyed.
		shadowOf(main).receiveResult(started, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());
		controller(plans).pause().stop().destroy();
	}

	private static List<String> rows(LinearLayout content) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < content.getChildCount(); i++) {
			// Rows with a label view (start, walking transfer, end) give that one text. Leg rows
			// give four texts joined by single spaces, as in the expected strings.
			if (content.getChildAt(i).findViewById(R.id.tdi_tv_label) != null) {
				rows.add(text(content.getChildAt(i), R.id.tdi_tv_label));
			} else {
				rows.add(text(content.getChildAt(i), R.id.tdi_tv_name) + " " + text(content.getChildAt(i), R.id.tdi_tv_start)
						+ " " + text(content.getChildAt(i), R.id.tdi_tv_num) + " " + text(content.getChildAt(i), R.id.tdi_tv_end));
			}
		}
		return rows;
	}

	private static List<String> planNames(ListView list) {
		List<String> names = new ArrayList<String>();
		// Counts adapter items rather than child views, so each plan is named.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(list, i), R.id.name));
		}
		return names;
	}

	@Test
	public void plansAreListedAndThePairGoesToTheHistoryOnce() {
		main = firstStart(0);
		pick(R.id.start, "火车站");
		pick(R.id.end, "北站");
		main.findViewById(R.id.ft_ib_search).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		TransferDetialActivity plans = plans(started);
		assertEquals("火车站 -- 北站", text(plans, R.id.atd_from_to));
		ListView list = (ListView) plans.findViewById(R.id.atd_item);
		// The plan names run in the order the plans were listed.
		assertEquals("[1路—2路, 4路—2路]", planNames(list).toString());
		LinearLayout content = (LinearLayout) plans.findViewById(R.id.atd_content);
		assertEquals("[起点：火车站, 1路 火车站 上车 经过 1 站 人民广场 下车, 步行换乘, "
				+ "2路 人民广场 上车 经过 2 站 北站 下车, 终点：北站]", rows(content).toString());
		// Choosing the second plan rebuilds the legs in the same layout, so content still points
		// at the rows shown.
		tapRow(list, 1);
		assertEquals("[起点：火车站, 4路 火车站 上车 经过 1 站 图书馆 下车, 步行换乘, "
				+ "2路 图书馆 上车 经过 3 站 北站 下车, 终点：北站]", rows(content).toString());

		// a leg opens the diagram of its line at its boarding station
		content.getChildAt(3).performClick();
		Bundle args = shadowOf(plans).getNextStartedActivity().getBundleExtra(Constants.DATA);
		assertEquals(3, args.getInt(Constants.FLAG));
		assertEquals("2路", args.getString("lineName"));
		assertEquals("图书馆", args.getString("stationName"));

		// The result must reach the main screen before its history is read.
		back(plans, started);
		ListView history = (ListView) main.findViewById(R.id.ft_lv_listview);
		// Two rows: the one saved pair plus the footer row tapped at the end.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("火车站 -- 北站", text(row(history, 0), R.id.name));

		// the same pair again is not added twice
		main.findViewById(R.id.ft_ib_search).performClick();
		started = shadowOf(main).getNextStartedActivity();
		// The plans are opened and closed at once; only the history count matters here.
		back(plans(started), started);
		assertEquals(2, history.getAdapter().getCount());

		// a history row reopens its plans
		tapRow(history, 0);
		TransferDetialActivity again = plans(shadowOf(main).getNextStartedActivity());
		assertEquals("火车站 -- 北站", text(again, R.id.atd_from_to));
		// Closed so no plans screen is left open before the history is cleared.
		controller(again).pause().stop().destroy();

		// the footer clears the list and the table, with the plans' screens closed before
		tapRow(history, 1);
		assertEquals(0, history.getAdapter().getCount());
		// Saved pairs are stored under the id of app.getServiceADD(), so the table is checked for
		// that id.
		assertEquals(0, new DBManager(app).queryTransfer(app.getServiceADD().getId()).size());
	}

	@Test
	public void swappingReQueriesAndStationsWithNoPlanSaySo() {
		main = firstStart(0);
		pick(R.id.start, "火车站");
		pick(R.id.end, "北站");
		TransferDetialActivity plans = search();
		// The swap hides the plan view and queries again, so the first assert sees GONE before the
		// wait.
		plans.findViewById(R.id.atd_change).performClick();
		final View content = plans.findViewById(R.id.atd_view);
		assertEquals(View.GONE, content.getVisibility());
		waitFor("the swapped plans", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return content.getVisibility() == View.VISIBLE;
			}
		});
		ListView list = (ListView) plans.findViewById(R.id.atd_item);
		assertEquals("北站 -- 火车站", text(plans, R.id.atd_from_to));
		// The swapped plans list the lines in reverse order for each leg pair.
		assertEquals("[2路—1路, 2路—4路]", planNames(list).toString());

		pick(R.id.start, "公交停车场");
		// The returned screen is not used; the wait in plans ends once the hint changes.
		search();
		assertEquals("未规划换乘方案……", lastToast());

		// 3路 runs one way: swapped, the pair has no plan, and the last plan's legs go
		pick(R.id.start, "会展中心");
		pick(R.id.end, "新村");
		plans = search();
		LinearLayout legs = (LinearLayout) plans.findViewById(R.id.atd_content);
		// Three rows mean a start label, one direct leg and an end label.
		assertEquals(3, legs.getChildCount());
		plans.findViewById(R.id.atd_change).performClick();
		final View swapped = plans.findViewById(R.id.atd_view);
		waitFor("the swapped pair's answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return swapped.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("未规划换乘方案……", lastToast());
		// When the swapped pair has no plan, the legs of the earlier plan are removed.
		assertEquals(0, legs.getChildCount());
	}

	@Test
	public void swapFollowsItsThreeRules() {
		main = firstStart(0);
		main.findViewById(R.id.ft_ib_cut).performClick();
		// With both fields empty, swapping leaves both empty.
		assertEquals("", text(main, R.id.start) + text(main, R.id.end));
		pick(R.id.start, "火车站");
		main.findViewById(R.id.ft_ib_cut).performClick();
		// With only a start, the swap moves it to the end.
		assertEquals("|火车站", text(main, R.id.start) + "|" + text(main, R.id.end));
		main.findViewById(R.id.ft_ib_cut).performClick();
		// With only an end, the swap moves it back to the start.
		assertEquals("火车站|", text(main, R.id.start) + "|" + text(main, R.id.end));
		pick(R.id.end, "北站");
		main.findViewById(R.id.ft_ib_cut).performClick();
		// With both fields set, the swap exchanges them.
		assertEquals("北站|火车站", text(main, R.id.start) + "|" + text(main, R.id.end));
		main.findViewById(R.id.ft_ib_search).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("北站", ((com.cymeto.bus.bean.Station) started.getParcelableExtra("start")).getName());
		// The search intent carries the swapped start station and a flag of 1.
		assertEquals(1, started.getIntExtra(Constants.FLAG, 0));
	}
}
