/*
 * Covers the date-based attendance log screen and the weekday timetable. Each new screen is
 * reached by pressing a back or forward button and taking the activity it starts, with Stand.next.
 */
package com.weltalia.amizoner;

import static com.weltalia.amizoner.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.weltalia.amizoner.database.AttendanceDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DayScreensTest extends StandInTest {
	// Opens on the last sync day (today; the stand-in has no mark today, so one is stored as the sync
	// stores it); the status dialog counts today's and yesterday's marks; yesterday's list shows the absence;
	// a day after the sync is refused.
	@Test
	public void attendanceLogsByDate() throws Exception {
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		AttendanceDatabase logs = new AttendanceDatabase(home, "AttendanceLogs");
		// Stored with the dd/MM/yyyy date text, so today's date has a log and the screen can open
		// on it.
		logs.insertAttendanceLog("Data Structures", new SimpleDateFormat("dd/MM/yyyy").format(new Date()), "09:00-09:55", 1, 0);
		logs.close2();
		home.findViewById(R.id.AttendanceLogs).performClick();
		AttendanceLogsA today = Stand.next(home, AttendanceLogsA.class);

		// Menu item 2 opens the status dialog. Its labels are read from the dialog's own decor
		// view.
		shadowOf(today).clickMenuItem(2);
		Dialog status = ShadowDialog.getLatestDialog();
		assertEquals("All Present for one class.", text(status.getWindow().getDecorView(), R.id.lbl_status_today));
		assertEquals("Absent for 1 out of 3 classes.", text(status.getWindow().getDecorView(), R.id.lbl_status_yesterday));

		today.findViewById(R.id.BackDate).performClick();
		AttendanceLogsA yesterday = Stand.next(today, AttendanceLogsA.class);
		ListView list = yesterday.getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Only Operating Systems must show the absent icon, which is compared by the
			// drawable's resource id.
			int icon = text(row, R.id.Course).equals("Operating Systems") ? R.drawable.mabsent : R.drawable.mpresent;
			assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
		}

		// Forward from yesterday returns to today. A second forward, past the last sync day, shows
		// a toast and starts nothing.
		yesterday.findViewById(R.id.ForwardDate).performClick();
		today = Stand.next(yesterday, AttendanceLogsA.class);
		today.findViewById(R.id.ForwardDate).performClick();
		assertEquals("No Logs for such day. Sync!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(today).getNextStartedActivity());
	}

	// On a German phone: opens on today's weekday; forward to Sunday, wraps to Monday; Monday's periods
	// with their outlook; a tap opens the course.
	@Test
	public void timeTableByWeekday() throws Exception {
		// The default locale is restored in finally, so a failure cannot leave later tests running
		// in German.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			timeTableByWeekdayInThisLocale();
		} finally {
			Locale.setDefault(before);
		}
	}

	private void timeTableByWeekdayInThisLocale() throws Exception {
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		home.findViewById(R.id.TimeTable).performClick();
		TimeTableA table = Stand.next(home, TimeTableA.class);
		// day must be the English weekday name even under a German default locale, because the
		// expected value is formatted with Locale.ENGLISH.
		assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()), table.day);
		// Steps forward at most six times from today's weekday. Each step yields a new TimeTableA
		// instance.
		while (!table.day.equals("Sunday")) {
			table.findViewById(R.id.ForwardDate).performClick();
			table = Stand.next(table, TimeTableA.class);
		}
		table.findViewById(R.id.ForwardDate).performClick();
		table = Stand.next(table, TimeTableA.class);
		assertEquals("Monday", table.day);

		ListView list = table.getListView();
		String[] expected = { "Data Structures|3 bunks left", "Operating Systems|No bunks left",
				"Discrete Mathematics|4 more to attend" };
		assertEquals(3, list.getAdapter().getCount());
		View row = null;
		for (int i = 0; i < 3; i++) {
			row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i], text(row, R.id.Course) + "|" + text(row, R.id.BunkNo));
		}
		// Taps the last row, position 2, which is Discrete Mathematics.
		list.performItemClick(row, 2, 0);
		OneSpecificCourseA course = Stand.next(table, OneSpecificCourseA.class);
		assertEquals("Discrete Mathematics", text(course.getWindow().getDecorView(), R.id.Course));
	}
}
