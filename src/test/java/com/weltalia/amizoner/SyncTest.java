package com.weltalia.amizoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.util.SyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Syncs after login: HomeA's sync dialog, notices, downloads, and the website offer after failures. */
public class SyncTest extends StandInTest {
	// Presses HomeA's Sync button, then one button of the sync dialog it opens
	private static SyncTask syncFromHome(HomeA home, int button) {
		// The Sync button has the id btn_login. Its click shows the sync dialog at once, so
		// getLatestDialog returns that dialog, and the second click starts the task returned here.
		home.findViewById(R.id.btn_login).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return SyncTask.instance;
	}

	/**
	 * The title tells the usual progress dialog ("Syncing with Amizone: ") from the website offer
	 * ("Issues with Sync? :( ").
	 */
	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void completeSyncFromHomeNotifiesAndOpensThatDaysLog() throws Exception {
		// the login's notification, left untapped, opens yesterday's log
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Path portal = stand.data.resolve("portal.txt");
		// These bytes are written back in the finally block, so later tests see the portal as it
		// was copied.
		byte[] before = Files.readAllBytes(portal);
		SyncTask task;
		try {
			// after the login the portal gets a mark today
			Files.write(portal, "\npresent|5001|14:00-14:55|0\n".getBytes(), StandardOpenOption.APPEND);
			task = syncFromHome(home, R.id.CompleteSync);
			// The CompleteSync button shows up as syncType 2, and its progress dialog is already
			// on screen while the task runs.
			assertEquals(2, task.syncType);
			assertTrue(task.progressDialog.isShowing());
			// The wait stays inside the try, so the restore runs only after the server has
			// answered with the appended row.
			Stand.finish(task);
		} finally {
			Files.write(portal, before);
		}
		assertEquals(100, task.progressDialog.getProgress());
		assertFalse(task.progressDialog.isShowing());
		// Notification id 1 reports the appended mark as one class with all present.
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Today: All Present for 1 class.", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The intent opens the date of the mark, which is today, in dd/MM/yyyy form, the same form
		// that AttendanceLogsA is expected to read.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()), open.getStringExtra("Date"));
		AttendanceLogsA logs = Robolectric.buildActivity(AttendanceLogsA.class, open).setup().get();
		// Today's log holds one entry: the single mark appended above.
		assertEquals(1, logs.getListAdapter().getCount());
	}

	@Test
	public void partialSyncUpdatesAttendanceButLeavesTheTimetable() throws Exception {
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		Path portal = stand.data.resolve("portal.txt");
		byte[] before = Files.readAllBytes(portal);
		try {
			// after the login the portal gets a mark today and a Sunday period
			Files.write(portal, "\npresent|5001|14:00-14:55|0\nperiod|1001|SUN|1|09:00-09:55|CSE301|A|Room 101\n"
					.getBytes(), StandardOpenOption.APPEND);
			SyncTask task = syncFromHome(home, R.id.PartialSync);
			// The PartialSync button shows up as syncType 4.
			assertEquals(4, task.syncType);
			Stand.finish(task);
		} finally {
			Files.write(portal, before);
		}
		AttendanceDatabase db = new AttendanceDatabase(home, "AllCourses");
		// The appended mark reaches the AllCourses attendance count.
		assertEquals("19", db.getCourseField("Data Structures", "Attended"));
		db.close2();
		db = new AttendanceDatabase(home, "TimeTable");
		// The timetable is left alone: the appended Sunday period is not stored, and Monday keeps
		// the 3 periods from the login sync.
		assertEquals(0, db.getTimetableByDay("Sunday").size());
		assertEquals(3, db.getTimetableByDay("Monday").size());
		db.close2();
	}

	@Test
	public void noticesRetrievalFillsTheListWithTheStoredIds() throws Exception {
		Stand.login("student", "student123");
		NoticesA.autoRetrieve = true; // as in a new process: the first visit retrieves by itself
		NoticesA first = Robolectric.buildActivity(NoticesA.class).setup().get();
		// Building the activity starts the retrieval, as syncType 3, during setup.
		assertEquals(3, SyncTask.instance.syncType);
		Stand.finish(SyncTask.instance);
		// Once the retrieval is done, the activity starts a new NoticesA, and the list is read
		// from that one.
		NoticesA notices = Stand.next(first, NoticesA.class);
		ListView list = notices.getListView();
		assertEquals(3, list.getAdapter().getCount());
		SharedPreferences board = notices.getSharedPreferences("NoticeBoard", 0);
		for (int i = 0; i < 3; i++) {
			// Item i shows the id stored under "i iNoticeId" in NoticeBoard. The default of -1
			// makes a missing key fail the check.
			assertEquals("" + board.getInt(i + " iNoticeId", -1), ((Map<?, ?>) list.getAdapter().getItem(i)).get("NoticeNo"));
		}
		// populateItems creates the row views, which the ListView needs before performItemClick
		// can click one.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Mid-term examination schedule", ((TextView) dialog.findViewById(R.id.Title)).getText().toString());
		// The notice body is loaded into the WebView as HTML data, so the check searches that data
		// for the text with its line break.
		String details = shadowOf((WebView) dialog.findViewById(R.id.BigMessage)).getLastLoadDataWithBaseURL().data;
		assertTrue(details.contains("Mid-term exams start next Monday.<br>See the downloads"));
	}

	@Test
	public void downloadsRetrievalFillsTheGroupedListAndOpensALink() throws Exception {
		Stand.login("student", "student123");
		DownloadsA.autoStartEnabled = false; // a later visit: retrieval only on request
		DownloadsA first = Robolectric.buildActivity(DownloadsA.class).setup().get();
		first.findViewById(R.id.retrieve).performClick();
		// The Retrieve button shows up as syncType 8.
		assertEquals(8, SyncTask.instance.syncType);
		Stand.finish(SyncTask.instance);
		DownloadsA downloads = Stand.next(first, DownloadsA.class);
		ListView list = downloads.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Syllabus", ((Map<?, ?>) list.getAdapter().getItem(2)).get("DownloadGroup"));
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rules for the examination hall", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tapping the positive button posts work to the main looper, and idle runs it so that the
		// link's VIEW activity has been started.
		Stand.idle();
		assertEquals("https://127.0.0.1:8089/files/rules.pdf", shadowOf(downloads).getNextStartedActivity().getDataString());
	}

	@Test
	public void thirdFailedSyncInARowOffersTheWebsite() throws Exception {
		// the count is static: start from a new process's count
		Field count = SyncTask.class.getDeclaredField("failedAttempts");
		// The count is a private static field, so reflection reads around the access check to
		// reset it.
		count.setAccessible(true);
		count.setInt(null, 0);
		// Failures 1 and 2 show the usual title, and failure 3 brings the offer.
		for (int i = 0; i < 2; i++) {
			Stand.login("student", "wrong");
			assertEquals("Syncing with Amizone: ", latestDialogTitle());
		}
		Stand.login("student", "wrong");
		assertEquals("Issues with Sync? :( ", latestDialogTitle());
		// "Nah" leaves one failure counted: the offer comes back after two more
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Stand.idle();
		Stand.login("student", "wrong");
		assertEquals("Syncing with Amizone: ", latestDialogTitle());
		LoginA login = Stand.login("student", "wrong");
		assertEquals("Issues with Sync? :( ", latestDialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stand.idle();
		// Accepting the offer starts WebViewA with the credentials from the last login.
		WebViewA web = Stand.next(login, WebViewA.class);
		assertEquals("student", web.username);
		assertEquals("wrong", web.password);
	}
}
