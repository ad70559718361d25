/*
 * Runs the library as a host app would, under Robolectric. It calls createService with
 * semicolon-separated data and the class the notifications should open, then idles the main looper
 * so the resulting broadcast is delivered. It runs the queued service start and drains the
 * service's scheduler, then prints each active notification's id, title, text, icons and target
 * component. The data and className system properties override the defaults.
 */
package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a stand-in for the host app (a game) that loads this library, with Robolectric
 * playing Android. It calls createService as a host does, delivers the broadcast, runs the started
 * service, waits for the delays and prints each posted notification.
 * Run: mvn -q test -Dtest=HostExample [-Ddata="..."] [-DclassName=...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		// Header 2, then two groups of fourteen fields: id 7 is due at once with sound, vibrate,
		// lights and both icons, and id 8 is due after 1 s with empty icon names and those options
		// off.
		String data = System.getProperty("data", "2;7;0;tick;Title A;Text A;true;app_icon;app_icon;true;true;-16711936;500;500;-65536;"
				+ "8;1;tick;Title B;Text B;false;;;false;false;0;0;0;0;");
		String className = System.getProperty("className", "android.app.Activity");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		NotificationActivity.instance().createService(activity, data, className);

		// What Android would do: deliver the broadcast and run the service that was started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
		// Shutting down and then waiting lets queued posts, such as id 8 after 1 s, fire before
		// the notifications are listed; reading them earlier would miss that one.
		service.scheduler.shutdown();
		service.scheduler.awaitTermination(1, TimeUnit.HOURS);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : nm.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("notification " + posted.getId()
					+ ": title=" + n.extras.getString(Notification.EXTRA_TITLE)
					+ ", text=" + n.extras.getString(Notification.EXTRA_TEXT)
					+ ", smallIcon=" + n.icon
					+ ", largeIcon=" + (n.getLargeIcon() != null)
					+ ", opens=" + shadowOf(n.contentIntent).getSavedIntent().getComponent());
		}
	}
}
