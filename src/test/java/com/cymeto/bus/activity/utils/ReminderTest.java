/*
 * Tests the boarding reminder that a TrackDiagramActivity's warn button turns on. The reminder
 * service is built by hand with a Robolectric ServiceController from the intent the app queued. It
 * then updates a panel on the main screen and on the diagram. editData changes the served bus data
 * between polls, and waitFor polls until the panel texts or notices match. Fields main, track and
 * service are shared with the helpers; each test opens main, then a diagram, then sets the
 * reminder. The service is destroyed after each test.
 */
package com.cymeto.bus.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.cymeto.bus.AppTest;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.TrackDiagramActivity;
import com.cymeto.bus.utils.Constants;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Job 14: the boarding reminder. */
public class ReminderTest extends AppTest {

	private BusplayActivity main;
	private TrackDiagramActivity track;
	private ServiceController<ClockService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Presses the reminder button; the service it starts is run as the host runs it. */
	private void setReminder() {
		track.findViewById(R.id.warn).performClick();
		// Runs the posted work so the service start is queued before it is read.
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ClockService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1. Later starts on this controller must use a higher id, as the
		// test that restarts it passes 2.
		service = Robolectric.buildService(ClockService.class, started).create().startCommand(0, 1);
	}

	private void waitForPanel(final String count, final String distance) {
		final View panel = main.findViewById(R.id.clock_view);
		waitFor("the panel at " + count + ", " + distance, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both texts must match at once, so a panel updated only halfway does not end the
				// wait.
				return count.equals(text(panel, R.id.clock_tv_count)) && distance.equals(text(panel, R.id.clock_tv_distance));
			}
		});
	}

	private static int background(View view) {
		// Returns the drawable resource id the background was created from, so it can be compared
		// with R.drawable constants.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void reminderUpdatesNotifiesOnceAndEndsWhenAnotherBusComesFirst() throws Exception {
		editData("<bus vid=\"503\" line=\"11\" dir=\"2\" idx=\"1\" rat=\"0.4\"", "<bus vid=\"503\" line=\"11\" dir=\"2\" idx=\"0\" rat=\"0.1\"");
		main = firstStart(0);
		track = openTrack(2, "1路", "人民广场", 0);
		setReminder();
		View panel = main.findViewById(R.id.clock_view);
		waitForPanel("相距 2 站", "1450.0 米");
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("1路", text(panel, R.id.clock_tv_linename));
		assertEquals("人民广场", text(panel, R.id.clock_tv_station));
		assertEquals("25.0 km/h", text(panel, R.id.clock_tv_speed));
		assertEquals(R.drawable.mark_on, background(panel));
		assertEquals("相距 2 站", text(track, R.id.clock_tv_count));
		// No notice at 1450 m; the next step shows one once the distance falls under 1000 m.
		assertTrue(notifications().isEmpty());

		// under 1000 m: one notice, the panels in their alarm state
		editData("idx=\"0\" rat=\"0.1\"", "idx=\"1\" rat=\"0.5\"");
		waitForPanel("相距 1 站", "751.0 米");
		assertEquals(1, notifications().size());
		assertEquals("人民广场候车提醒", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("1路公交距离人民广场站点1站，751.0米！", shadowOf(notifications().get(0)).getContentText());
		assertEquals(R.drawable.mark_alrm, background(panel));
		assertEquals(R.drawable.mark_alrm, background(track.findViewById(R.id.clock_view)));

		// the same bus keeps updating, with no second notice
		editData("idx=\"1\" rat=\"0.5\"", "idx=\"2\" rat=\"0.5\"");
		waitForPanel("相距 0 站", "250.0 米");
		// A move to 250 m still leaves one notice, so the reminder notifies once.
		assertEquals(1, notifications().size());

		// the panel opens the diagram of the reminder's station
		panel.performClick();
		Bundle args = shadowOf(main).getNextStartedActivity().getBundleExtra(Constants.DATA);
		// The diagram opens with flag 4 and station id 102, the reminder's station.
		assertEquals(4, args.getInt(Constants.FLAG));
		assertEquals(102, args.getInt("stationId"));
		assertEquals("1路", args.getString("lineName"));

		// another bus is now the nearest: the reminder ends
		editData("<bus vid=\"503\"", "<bus vid=\"507\" line=\"11\" dir=\"2\" idx=\"2\" rat=\"0.9\" sp=\"10\"/><bus vid=\"503\"");
		waitFor("the end of the reminder", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.isClose();
			}
		});
		// Lets the end of the reminder reach the panel before its text and background are checked.
		idle();
		assertNull(app.getClockSite());
		assertEquals("车辆到站已提醒", text(panel, R.id.clock_tv_speed));
		assertEquals(R.drawable.mark_off, background(panel));
	}

	@Test
	public void noStopsLeftNotifiesEvenFarAway() throws Exception {
		// 市政府 moved 3 km north: the bus before 人民广场 is far, but no stop is left between them
		editData("name=\"市政府\" lat=\"30.2690\"", "name=\"市政府\" lat=\"30.2915\"");
		editData("<bus vid=\"503\" line=\"11\" dir=\"2\" idx=\"1\" rat=\"0.4\"", "<bus vid=\"503\" line=\"11\" dir=\"2\" idx=\"2\" rat=\"0.1\"");
		main = firstStart(0);
		track = openTrack(2, "1路", "人民广场", 0);
		setReminder();
		waitFor("the notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !notifications().isEmpty();
			}
		});
		// The title differs from the under-1000 m notice, and the reminder keeps running
		// afterwards.
		assertEquals("人民广场即将进站", shadowOf(notifications().get(0)).getContentTitle());
		assertFalse(app.isClose());
	}

	@Test
	public void clearedFromTheDiagramTheServiceStopsAndAnotherLineIsRefused() throws Exception {
		main = firstStart(0);
		track = openTrack(2, "1路", "东湖公园", 0);
		setReminder();
		assertFalse(app.isClose());
		assertEquals(R.drawable.mark_on, background(track.findViewById(R.id.clock_view)));

		// A diagram of another line cannot set a second reminder; the toast names the line that
		// holds it.
		TrackDiagramActivity other = openTrack(2, "2路", "图书馆", 0);
		other.findViewById(R.id.warn).performClick();
		idle();
		assertEquals("1路已存在上车提醒站点……", lastToast());

		// Pressing warn again on the reminder's own diagram clears it.
		track.findViewById(R.id.warn).performClick();
		idle();
		assertNull(app.getClockSite());
		assertEquals("车辆到站已提醒", text(track, R.id.clock_tv_speed));
		waitFor("the service to stop", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.isClose();
			}
		});
		// The service ends itself instead of being destroyed by the test.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// a new reminder can be set; its start reaches the service that has stopped itself but is not gone yet
		track.findViewById(R.id.warn).performClick();
		idle();
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Start id 2 follows the id 1 used by setReminder.
		service.startCommand(0, 2);
	}

	@Test
	public void beforeItsLineComesTheDiagramTakesTheButtonAndTheInterrupt() {
		main = firstStart(0);
		track = openTrack(2, "1路", "火车站", 0);
		setReminder();
		waitForPanel("相距 2 站", "1301.0 米");
		// the panel opens the reminder's diagram, whose line has not come yet
		holdTasks();
		main.findViewById(R.id.clock_view).performClick();
		TrackDiagramActivity early = follow(main, TrackDiagramActivity.class);
		early.findViewById(R.id.warn).performClick();
		idle();
		assertEquals("1路已存在上车提醒站点……", lastToast());
		// The interrupt broadcast switches the early diagram's panel to its alarm state.
		app.sendBroadcast(new Intent(Constants.ACTION_INTERRUPT));
		idle();
		assertEquals(R.drawable.mark_alrm, background(early.findViewById(R.id.clock_view)));
	}

	@Test
	public void aReminderStationOutsideTheShownDirectionIsNotCleared() throws Exception {
		// 公交停车场 ends only the down direction of 2路
		editData("down=\"109 108 102 107 106\"", "down=\"109 108 102 107 106 113\"");
		main = firstStart(0);
		track = openTrack(2, "2路", "公交停车场", 0);
		track.findViewById(R.id.warn).performClick();
		idle();
		// Direction 1 of the same line, with no station given, still refuses a new reminder and
		// keeps the set station.
		TrackDiagramActivity up = openTrack(1, "2路", null, 0);
		up.findViewById(R.id.warn).performClick();
		idle();
		assertEquals("本线路已存在上车提醒站点……", lastToast());
		assertEquals("公交停车场", app.getClockSite().getWaitName());
	}

	@Test
	public void aPollWithTheNetworkOffAsksForItAndTheReminderGoesOn() {
		main = firstStart(0);
		track = openTrack(2, "1路", "人民广场", 0);
		// Checked first, so that the later wait cannot be satisfied by an older toast.
		assertNull("a toast shown before", lastToast());
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network makes the poll see no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		setReminder();
		waitFor("the notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "请连接网络……".equals(lastToast());
			}
		});
		// Once the network is restored, the same reminder goes on and reaches 1 stop and 801.0 m.
		shadowOf(network).setActiveNetworkInfo(online);
		waitForPanel("相距 1 站", "801.0 米");
	}
}
