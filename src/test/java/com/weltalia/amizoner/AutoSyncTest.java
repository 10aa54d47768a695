/*
 * Drives push registration and pushed messages end to end. It logs in, runs each GCMIntentService
 * intent the app starts, and checks registration ids, the server's registration records, toasts,
 * stored attendance totals and AutoSync notifications.
 */
package com.weltalia.amizoner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.weltalia.amizoner.util.SyncTask;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AutoSyncTest extends StandInTest {
	Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	// The host's part: delivers the broadcasts, then runs each service the app started.
	private void runStartedServices() {
		Stand.idle();
		Intent intent;
		// Runs queued service intents until none is left, so a service started while another is
		// handled is run too. Each one must target GCMIntentService.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
			// handleIntent runs the service's intent handling on the test thread, so its
			// broadcasts and posts are queued before the method returns.
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
	}

	// The push service's part: a message for the app, then the auto sync it starts.
	private void push(String message) throws Exception {
		// The broadcast uses the push library's receive action and is limited to the app's
		// package, so it reaches the app's receiver. Its message extra becomes the toast text.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", message));
		runStartedServices();
		// onMessage posts SyncTask.create(context, 7) to the main looper, and the task it stores
		// in SyncTask.autoSyncInstance is handed to Stand.finish here.
		Stand.finish(SyncTask.autoSyncInstance);
	}

	@Test
	public void toggleOffUnregistersAndOnRegistersOnThePushServer() throws Exception {
		LoginA login = Stand.login("student", "student123");
		runStartedServices(); // the login's enable(0)
		// Kept so the id obtained after turning the toggle back on can be shown to be a new one.
		String firstId = GCMRegistrar.getRegistrationId(app);
		HomeA home = Stand.next(login, HomeA.class);
		home.findViewById(R.id.btn_login).performClick();
		ToggleButton toggle = (ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.AStoggle);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		runStartedServices();
		// Turning the toggle off clears the stored registration id and the registered-on-server
		// flag.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		// its progress is shown on the screen, not on the application
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals(home, ((ContextWrapper) dialogs.get(dialogs.size() - 1).getContext()).getBaseContext());

		home.findViewById(R.id.btn_login).performClick();
		assertFalse(toggle.isChecked());
		toggle.performClick();
		runStartedServices();
		String regId = GCMRegistrar.getRegistrationId(app);
		assertNotEquals(firstId, regId);
		List<String[]> registrations = stand.server.registrations();
		// The newest record holds the fresh id and sync type "-1", the value onRegistered passes
		// to GcmServerRegistrar.register.
		assertArrayEquals(new String[] { regId, "-1" }, registrations.get(registrations.size() - 1));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// after all that toggling, a pushed message is shown once
		int toasts = ShadowToast.shownToastCount();
		app.sendBroadcast(new Intent("com.weltalia.amizoner.gcm.DISPLAY_MESSAGE").putExtra("message", "Hello"));
		Stand.idle();
		// The toast count must rise by exactly one for one DISPLAY_MESSAGE broadcast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void pushedMessageShowsItsTextAndAutoSyncNotifiesOnlyChangedTotals() throws Exception {
		Stand.login("student", "student123");
		runStartedServices();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cleared so that the notification counts checked below start from zero.
		notifications.cancelAll(); // the login sync's
		SharedPreferences totals = app.getSharedPreferences("TotalAttendedConducted", 0);
		assertEquals(50, totals.getInt("TotalAttended", -1));
		totals.edit().remove("LastNotifiedAbsent").commit(); // twelve hours after the login's alert

		push("Nothing new");
		assertTrue(ShadowToast.showedToast("Nothing new"));
		// With no new marks there is no notification, and TotalAttended stays at 50.
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(50, totals.getInt("TotalAttended", -1));

		// One appended "present" line raises both totals by one: attended 50 to 51 and conducted
		// to 61.
		Files.write(stand.data.resolve("portal.txt"), "present|5004|11:00-11:55|0\n".getBytes(),
				StandardOpenOption.APPEND);
		push("Attendance marked");
		assertTrue(ShadowToast.showedToast("Attendance marked"));
		assertEquals(51, totals.getInt("TotalAttended", -1));
		assertEquals(61, totals.getInt("TotalConducted", -1));
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("AMIZONER: AutoSync", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// A present-only change leaves LastNotifiedAbsent at 0. The absent line below raises
		// conducted to 62 and sets it.
		assertEquals(0, totals.getLong("LastNotifiedAbsent", 0));

		Files.write(stand.data.resolve("portal.txt"), "absent|5004|12:00-12:55|0\n".getBytes(),
				StandardOpenOption.APPEND);
		push("Absence marked");
		assertEquals(62, totals.getInt("TotalConducted", -1));
		assertTrue(totals.getLong("LastNotifiedAbsent", 0) > 0); // the absent alert
	}
}
