package com.weltalia.amizoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.parse.ParseReset;
import com.weltalia.amizoner.database.AttendanceDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	static Stand stand;

	@BeforeClass
	public static void startServer() throws Exception {
		stand = Stand.start();
	}

	@AfterClass
	public static void stopServer() {
		stand.stop();
	}

	@After
	public void tearDown() {
		ParseReset.reset();
	}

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
	}
}
