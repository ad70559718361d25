/*
 * Drives the library end to end under Robolectric. Each test feeds data through
 * NotificationActivity's host calls, a receiver broadcast or a direct service callback, and plays
 * Android by idling the main looper and running the started NotificationService. It then checks
 * the posted notifications, the SharedPreferences keys data, className, TimePoint and RebootTime,
 * and the next started service. Saved timestamps are backdated so that elapsed time shortens
 * delays predictably.
 */
package com.talrolix.notificationservice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	/**
	 * Fields in order are id, delay in seconds, ticker, title, text, sound flag, small and large
	 * icon names, vibrate flag, lights flag, LED colour, two further numbers and colour, each
	 * ending in a semicolon.
	 */
	static final String A = "7;0;tick;Title A;Text A;true;app_icon;app_icon;true;true;-16711936;500;500;-65536;";
	static final String B = "8;1;tick;Title B;Text B;false;;;false;false;0;0;0;0;";
	static final String PENDING = "8;100;tick;Title B;Text B;false;;;false;false;0;0;0;0;";
	/* PENDING after 10 s have passed */
	static final String LEFT = PENDING.replace(";100;", ";90;");
	static final String ACTIVITY = "android.app.Activity";

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/* Plays Android: runs the service that was last started. */
	ServiceController<NotificationService> runStarted() {
		// getNextStartedService removes the intent from Robolectric's queue, so each start request
		// is run only once.
		Intent started = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	/* Schedules through the host's call and waits until every notification has fired. */
	void schedule(String data) throws InterruptedException {
		NotificationActivity.instance().createService(app, data, ACTIVITY);
		// Idling delivers the broadcast that createService sends, which queues the service start
		// that runStarted picks up.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationService service = runStarted().get();
		// The tests rely on delayed posts that are already queued still running after shutdown, so
		// awaitTermination returns once every notification has fired.
		service.scheduler.shutdown();
		service.scheduler.awaitTermination(10, SECONDS);
	}

	void awaitPosted(int id) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, for a post made on the scheduler's thread,
		// and fails if it never arrives.
		for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++)
			Thread.sleep(50);
		assertNotNull(shadowOf(nm).getNotification(id));
	}

	/**
	 * Stores what an earlier scheduling would leave: data, className and the named timestamp set
	 * millisAgo in the past, so the code under test sees that much time as already elapsed.
	 */
	void save(String data, String timeKey, long millisAgo) {
		prefs.edit().putString("data", data).putString("className", ACTIVITY)
				.putLong(timeKey, System.currentTimeMillis() - millisAgo).commit();
	}

	String startedData() {
		return shadowOf(app).getNextStartedService().getStringExtra("data");
	}

	@Test
	public void createServicePostsEachNotificationAndSavesData() throws Exception {
		schedule("2;" + A + B);

		assertEquals("2;" + A + B, prefs.getString("data", null));
		assertEquals(ACTIVITY, prefs.getString("className", null));
		assertTrue(prefs.getLong("TimePoint", 0) > 0);
		Notification a = shadowOf(nm).getNotification(7);
		assertEquals("Title A", a.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text A", a.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("tick", a.tickerText);
		assertEquals(-65536, a.color);
		assertNotNull(a.getLargeIcon());
		assertEquals(ACTIVITY, shadowOf(a.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Title B", shadowOf(nm).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void optionsAreSetOnlyWhenAsked() throws Exception {
		schedule("2;" + A + B);

		// a turns sound, vibrate and lights on while b turns them off, so each option follows its
		// own flag; both carry auto-cancel either way.
		Notification a = shadowOf(nm).getNotification(7), b = shadowOf(nm).getNotification(8);
		assertNotNull(a.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, a.defaults);
		assertTrue((a.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		assertEquals(-16711936, a.ledARGB);
		assertNull(b.sound);
		assertEquals(0, b.defaults);
		assertEquals(0, b.flags & Notification.FLAG_SHOW_LIGHTS);
		assertTrue((a.flags & b.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void iconNamesAreLookedUpWithFallbacks() throws Exception {
		// The second group names an icon that does not exist, so the small icon falls back to
		// app_icon, no large icon is set, and each failed lookup logs under the tag File not
		// found, two in all.
		schedule("2;" + A + "9;0;t;T;X;false;nosuch;nosuch;false;false;0;0;0;0;");

		assertEquals(R.drawable.app_icon, shadowOf(nm).getNotification(7).icon);
		assertEquals(R.drawable.app_icon, shadowOf(nm).getNotification(9).icon);
		assertNull(shadowOf(nm).getNotification(9).getLargeIcon());
		assertEquals(2, ShadowLog.getLogsForTag("File not found").size());
		assertTrue(ShadowLog.getLogsForTag("File not found").get(0).msg.contains("nosuch"));
	}

	@Test
	public void countHeaderIsClampedToCompleteGroups() throws Exception {
		// The header claims 3 groups but the trailing 9;0; is incomplete, so only ids 7 and 8 are
		// posted.
		schedule("3;" + A + B + "9;0;");

		assertEquals(2, shadowOf(nm).size());
	}

	@Test
	public void destroyServiceDropsPendingAndCancelsShown() throws Exception {
		// B's delay is raised to 2 s so that it is still pending when the service is destroyed,
		// while A, with delay 0, is posted first.
		NotificationActivity.instance().createService(app, "2;" + A + B.replace(";1;", ";2;"), ACTIVITY);
		ServiceController<NotificationService> controller = runStarted();
		awaitPosted(7);

		NotificationActivity.instance().destroyService(app);
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		// Awaiting the scheduler keeps the check from racing a late post; a size of zero shows
		// that B was dropped and A was cancelled.
		controller.get().scheduler.awaitTermination(3, SECONDS);

		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void removeAllPreviousNotificationsCancelsEveryShown() throws Exception {
		schedule("2;" + A + B);

		NotificationActivity.instance().removeAllPreviousNotifications(app);

		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void removeNotificationCancelsItAndDropsItFromData() throws Exception {
		// Removing before anything is saved must not create a data key.
		NotificationActivity.instance().removeNotification(app, 7);
		assertFalse(prefs.contains("data"));
		schedule("2;" + A + B);

		NotificationActivity.instance().removeNotification(app, 7);

		assertNull(shadowOf(nm).getNotification(7));
		assertNotNull(shadowOf(nm).getNotification(8));
		// The header drops to 1 and only B's group is kept; a second removal of 7 leaves the data
		// as it is.
		assertEquals("1;" + B, prefs.getString("data", null));
		NotificationActivity.instance().removeNotification(app, 7);
		assertEquals("1;" + B, prefs.getString("data", null));
	}

	@Test
	public void shutdownKeepsPendingWithShortenedDelays() {
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.contains("RebootTime"));
		assertFalse(prefs.contains("data"));

		save("2;" + A + PENDING, "TimePoint", 10_200);

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();

		// A, with delay 0, has already fired and is dropped, and PENDING had 100 s with 10 s gone,
		// leaving 90, so the data becomes 1;LEFT and RebootTime is reset to the present.
		assertEquals("1;" + LEFT, prefs.getString("data", null));
		assertTrue(System.currentTimeMillis() - prefs.getLong("RebootTime", 0) < 5000);
	}

	@Test
	public void bootRestartsServiceWithTimeOffSubtracted() throws Exception {
		save("2;" + A.replace(";0;", ";5;") + PENDING, "RebootTime", 10_200);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Saved data keeps only what is still pending, but the started service gets both groups,
		// with A's 5 s delay after 10 s off shown as 0 rather than negative, so it is posted at
		// once.
		assertEquals("1;" + LEFT, prefs.getString("data", null));
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals("2;" + A + LEFT, started.getStringExtra("data"));
		assertEquals(ACTIVITY, started.getStringExtra("className"));
		ServiceController<NotificationService> controller = runStarted();
		awaitPosted(7);
		controller.destroy();
	}

	@Test
	public void otherActionsAreIgnoredByBothReceivers() {
		// Each receiver is targeted explicitly with an unknown action, so the data must stay the
		// same, RebootTime must not appear and no service may start.
		save("1;" + PENDING, "TimePoint", 10_200);

		app.sendBroadcast(new Intent("other").setClass(app, ShutdownReceiver.class));
		app.sendBroadcast(new Intent("other").setClass(app, MyRebootReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1;" + PENDING, prefs.getString("data", null));
		assertFalse(prefs.contains("RebootTime"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void stickyRestartSchedulesSavedDataOrStaysIdle() throws Exception {
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		// A null intent is what a sticky restart delivers; with no saved data the service starts
		// nothing.
		service.onStartCommand(null, 0, 1);
		assertNull(shadowOf(app).getNextStartedService());

		save("2;" + A + PENDING, "TimePoint", 10_200);
		// With saved data, the already fired A is left out and PENDING restarts as LEFT, both in
		// the new start request and in prefs.
		service.onStartCommand(null, 0, 2);
		assertEquals("1;" + LEFT, startedData());
		assertEquals("1;" + LEFT, prefs.getString("data", null));
	}

	@Test
	public void unknownClassNameStillPosts() throws Exception {
		// An empty className names no activity, yet the notification is still posted.
		Intent start = new Intent(app, NotificationService.class).putExtra("data", "1;" + A).putExtra("className", "");
		Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
		awaitPosted(7);
	}

	@Test
	public void taskRemovedRestartsWithPendingOnly() {
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		service.onTaskRemoved(null);
		assertNull(shadowOf(app).getNextStartedService());

		save("2;" + A + PENDING, "TimePoint", 10_200);
		service.onTaskRemoved(null);
		assertEquals("1;" + LEFT, startedData());
		assertEquals("1;" + LEFT, prefs.getString("data", null));

		// 200 s have passed, more than PENDING's 100 s, so nothing is left and no restart happens.
		save("2;" + A + PENDING, "TimePoint", 200_000);
		service.onTaskRemoved(null);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
