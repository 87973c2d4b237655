package com.cymeto.bus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.CityActivity;
import com.cymeto.bus.activity.InitActivity;
import com.cymeto.bus.activity.TrackDiagramActivity;
import com.cymeto.bus.utils.Constants;
import com.cymeto.bus.utils.SQLHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import transit.TransitServer;

/**
 * Base of the app's tests: the stand-in transit service, a fresh database, and the steps a user
 * takes, run through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static TransitServer server;
	private static String data;

	protected BusplayApplication app;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void startService() throws Exception {
		if (server == null) {
			server = TransitServer.start(0);
			data = new String(Files.readAllBytes(server.dataFile().toPath()), StandardCharsets.UTF_8);
		}
		Files.write(server.dataFile().toPath(), data.getBytes(StandardCharsets.UTF_8));
		Constants.SERVICE_WS = server.url();
		// SQLHelper keeps one instance for the process; each test has new files.
		Field instance = SQLHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = (BusplayApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> controller : opened) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished and destroyed
			}
		}
		idle();
	}

	/** Opens the track diagram with the arguments the app's screens give it, and waits for its stations. */
	protected TrackDiagramActivity openTrack(int flag, String lineName, String stationName, int stationId) {
		Bundle args = new Bundle();
		args.putInt(Constants.FLAG, flag);
		args.putString("lineName", lineName);
		args.putString("stationName", stationName);
		args.putInt("stationId", stationId);
		final TrackDiagramActivity track = open(TrackDiagramActivity.class, new Intent().putExtra(Constants.DATA, args));
		waitFor("the stations of " + lineName, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((LinearLayout) track.findViewById(R.id.stations_list)).getChildCount() > 0;
			}
		});
		return track;
	}

	/** Changes the stand-in's data: one text replaced by another. */
	protected static void editData(String from, String to) throws Exception {
		File file = server.dataFile();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		if (!text.contains(from)) {
			fail("no " + from + " in the data");
		}
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Builds, starts and shows the activity that an intent names; the test closes it. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	protected <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> controller : opened) {
			if (controller.get() == activity) {
				@SuppressWarnings("unchecked")
				ActivityController<T> found = (ActivityController<T>) controller;
				return found;
			}
		}
		throw new IllegalArgumentException("not opened here");
	}

	/** The activity of that class that this test opened first. */
	protected <T extends Activity> T openedOf(Class<T> type) {
		for (ActivityController<?> controller : opened) {
			if (type.isInstance(controller.get())) {
				return type.cast(controller.get());
			}
		}
		throw new IllegalArgumentException("no " + type.getSimpleName() + " opened");
	}

	/** Opens the activity that the given one started last, and checks its class. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		return open(type, intent);
	}

	/** Runs the main looper and background work until the condition holds, or fails after 10 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** From now on the app's background tasks wait in the returned list until the test runs them. */
	protected static List<Runnable> holdTasks() {
		final List<Runnable> held = Collections.synchronizedList(new ArrayList<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		return held;
	}

	/** Runs the held tasks, offline with no network, and then their results. */
	protected void runHeld(List<Runnable> held, boolean offline) {
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		if (offline) {
			shadowOf(network).setActiveNetworkInfo(null);
		}
		while (!held.isEmpty()) {
			held.remove(0).run();
		}
		shadowOf(network).setActiveNetworkInfo(online);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the app's latest toast, plain or built from app_toast. */
	protected static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() != null) {
			return ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The row view at a position of a list, laid out tall enough to hold every row in place. */
	protected static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getLeft() + 320, list.getTop() + 4000);
		return list.getAdapter().getView(position, null, (ViewGroup) list);
	}

	protected static void tapRow(ListView list, int position) {
		row(list, position);
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** The host's last known GPS fix, with the city name and city code a locator adds. */
	protected void locate(double lat, double lng, String city, String cityCode) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		Bundle extras = new Bundle();
		extras.putString("city", city);
		extras.putString("cityCode", cityCode);
		location.setExtras(extras);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * A first start as a user makes it: the launcher opens InitActivity, which asks for a city; the
	 * city at the given row is tapped, the data loads and the main screen opens.
	 */
	protected BusplayActivity firstStart(int cityRow) {
		InitActivity init = open(InitActivity.class, new Intent());
		Intent pick = shadowOf(init).getNextStartedActivity();
		final CityActivity city = open(CityActivity.class, pick);
		final ListView cities = (ListView) city.findViewById(R.id.list_city);
		waitFor("the city list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cities.getAdapter() != null && cities.getAdapter().getCount() > 1;
			}
		});
		controller(init).pause().stop();
		tapRow(cities, cityRow);
		shadowOf(init).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		controller(init).restart().resume();
		return mainScreen(init);
	}

	/** Waits for InitActivity to load the city's data and open the main screen. */
	protected BusplayActivity mainScreen(final InitActivity init) {
		waitFor("the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return init.isFinishing();
			}
		});
		return follow(init, BusplayActivity.class);
	}

	/** A later start: the city saved before, the launcher opens InitActivity. */
	protected BusplayActivity laterStart() {
		return mainScreen(open(InitActivity.class, new Intent()));
	}
}
