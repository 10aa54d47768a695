/*
 * Tests the login screen. Good credentials fill the course, log, teacher and timetable tables.
 * Blank fields or no network start no sync. Each refused account type shows its own toast and
 * leaves the account and course tables empty.
 */
package com.weltalia.amizoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.util.SyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandInTest {
	/**
	 * Counts the rows of a table through getAllCourseAttendance and closes the handle afterwards.
	 */
	private static int rows(String table) {
		AttendanceDatabase db = new AttendanceDatabase(RuntimeEnvironment.getApplication(), table);
		int count = db.getAllCourseAttendance().size();
		db.close2();
		return count;
	}

	@Test
	public void goodCredentialsSyncEverythingAndOpenHome() throws Exception {
		LoginA login = Stand.login("student", "student123");
		HomeA home = Stand.next(login, HomeA.class);
		assertEquals(" @Rahul", ((TextView) home.findViewById(R.id.welcome)).getText().toString());
		AttendanceDatabase db = new AttendanceDatabase(home, "AllCourses");
		assertEquals(4, db.getAllCourseAttendance().size());
		assertEquals("13", db.getCourseField("Operating Systems", "Attended"));
		db.close2();
		db = new AttendanceDatabase(home, "AttendanceLogs");
		// Operating Systems has 17 logged marks against 13 attended in AllCourses.
		assertEquals(17, db.getAttendanceLogs("Operating Systems").size());
		db.close2();
		db = new AttendanceDatabase(home, "CourseTeachers");
		// The trailing argument 2 selects the course's second teacher.
		assertEquals("Ms. Neha Gupta", db.getCourseTeacherField("Data Structures", "TName", 2));
		db.close2();
		// Tuesday's third slot holds two courses; seven days of timetable cover every weekday
		db = new AttendanceDatabase(home, "TimeTable");
		assertEquals(4, db.getTimetableByDay("Tuesday").size());
		db.close2();
	}

	@Test
	public void blankFieldsOrNoNetworkStartNoSync() {
		// Kept to prove by identity that neither refused click created a new SyncTask.
		SyncTask before = SyncTask.instance;
		LoginA login = Robolectric.buildActivity(LoginA.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("You've left them blank!", ShadowToast.getTextOfLatestToast());
		// A null active network makes the app report no internet once both fields are filled.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) login.findViewById(R.id.txt_username)).setText("student");
		((EditText) login.findViewById(R.id.txt_password)).setText("student123");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("NO INTERNET!", ShadowToast.getTextOfLatestToast());
		assertSame(before, SyncTask.instance);
	}

	@Test
	public void refusedLoginsSayWhyAndStoreNoAccount() throws Exception {
		String[][] cases = { { "student", "wrong", "Login Failed. Check your username or password?" },
				{ "faculty", "faculty123", "Sorry, this app is only for Students." },
				{ "fresher", "fresher123", "Sorry, but you'll have to wait till classes begin." } };
		for (String[] c : cases) {
			LoginA login = Stand.login(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// No refusal may start an activity, so the login stays on its own screen.
			assertNull(shadowOf(login).getNextStartedActivity());
		}
		AttendanceDatabase db = new AttendanceDatabase(RuntimeEnvironment.getApplication(), "UserPass");
		// Across all three refusals, no username is stored and AllCourses stays empty.
		assertEquals("", db.getValue("Username"));
		db.close2();
		assertEquals(0, rows("AllCourses"));
	}
}
