/*
 * Drives the app from its first launch to the main screen through the AppTest helpers. firstStart
 * picks a city by its position in the city list and returns the main activity. Each test then
 * checks views, the stored preferences, toasts, or the data the app loaded. The ad cache and the
 * version check finish in the background, so the tests poll with waitFor before asserting. In the
 * download test the served version is edited before the start, so the first version check already
 * sees it.
 */
package com.cymeto.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.utils.DownloadAppService;
import com.cymeto.bus.utils.Constants;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1, 2, 3 and 17: the first and later starts, the main screen and leaving the app. */
public class StartTest extends AppTest {

	@Test
	public void firstStartKeepsTheChosenCityAndLoadsItsData() {
		// Index 1 picks the second city of the list; tests that pass 0 land on the other city, as
		// the later-start test asserts.
		BusplayActivity main = firstStart(1);
		assertEquals("西城市", text(main, R.id.city_name));
		assertEquals("西城市", app.getSharedPreferences(Constants.CONFIG, 0).getString("city_name", null));
		// These counts are the lines, stations and ads served for the chosen city, so they change
		// whenever the test data does.
		assertEquals(2, app.getAllLines().size());
		assertEquals(6, app.getAllStations().size());
		assertEquals("西城公交", app.getAllAdinfos().get(0).get("title"));
	}

	@Test
	public void offlineCityListAsksForTheNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the city screen act offline: it toasts the network prompt
		// and never gives the list an adapter.
		shadowOf(cm).setActiveNetworkInfo(null);
		CityActivity city = open(CityActivity.class, new Intent().putExtra(Constants.FLAG, Constants.ACTIVITY_INIT));
		assertEquals("请连接网络……", lastToast());
		assertNull(((ListView) city.findViewById(R.id.list_city)).getAdapter());
	}

	@Test
	public void laterStartShowsTheAdCachedByTheLastOne() {
		firstStart(0);
		// The later start reads the ad from this file, so the wait requires content in it, not
		// just that the file exists.
		final File cache = new File(Environment.getExternalStorageDirectory(), "cache.jpg");
		waitFor("the ad image in the cache", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cache.length() > 0;
			}
		});
		// An empty intent reopens the start screen as a later start, which has to reuse the city
		// stored by the first start.
		InitActivity init = open(InitActivity.class, new Intent());
		assertNotNull(((ImageView) init.findViewById(R.id.ai_iv_ad)).getDrawable());
		assertEquals("东城市", text(mainScreen(init), R.id.city_name));
	}

	@Test
	public void tabsSwitchPagesAndAnEqualVersionOffersNoUpdate() {
		BusplayActivity main = firstStart(0);
		// The missing-popup check means something only after the version fetch has stored a value.
		waitFor("the version check", versionChecked());
		assertNull(shadowOf(app).getLatestPopupWindow());
		// a swipe from the home page to the middle one checks its tab, and 主页 switches back
		CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.view_pager);
		// Dragging left by half the pager width settles on the next page, item 1, and that page's
		// tab must become checked.
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() / 2);
		pager.endFakeDrag();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) main.findViewById(R.id.ab_rb_route)).isChecked());
		((RadioButton) main.findViewById(R.id.ab_rb_home)).performClick();
		assertEquals(0, pager.getCurrentItem());
		((RadioButton) main.findViewById(R.id.ab_rb_more)).performClick();
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void anotherServerVersionOffersTheDownload() throws Exception {
		// The start then sees 2.0, which differs from the 1.0 that the unchanged data serves, so
		// the update popup is offered.
		editData("<transit version=\"1.0\">", "<transit version=\"2.0\">");
		BusplayActivity main = firstStart(0);
		waitFor("the version check", versionChecked());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Storage is marked mounted before the click, so the click takes the download path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		popup.getContentView().findViewById(R.id.vp_bt_download).performClick();
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(DownloadAppService.class.getName(), service.getComponent().getClassName());
		assertFalse(popup.isShowing());
		// while that download runs, the button refuses a second one
		Robolectric.buildService(DownloadAppService.class, service).create().startCommand(0, 1);
		popup.getContentView().findViewById(R.id.vp_bt_download).performClick();
		assertEquals("已经在下载中...", lastToast());
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void firstBackPressOnlyWarns() {
		BusplayActivity main = firstStart(0);
		// onKeyDown returns true, consuming the first back press; the activity stays open and only
		// the warning toast appears.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次返回键退出程序", lastToast());
		assertFalse(main.isFinishing());
		// The start screen opened during firstStart follows the same first-press rule.
		InitActivity init = openedOf(InitActivity.class);
		assertTrue(init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次返回键退出程序", lastToast());
	}

	/**
	 * Shared wait condition: the version becomes non-null once the background check has stored it.
	 */
	private Callable<Boolean> versionChecked() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getVersion() != null;
			}
		};
	}
}
