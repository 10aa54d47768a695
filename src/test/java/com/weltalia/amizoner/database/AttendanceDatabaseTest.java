/*
 * Robolectric tests of AttendanceDatabase, where each handle is opened on one named table and
 * released with close2. They cover swapping the _TEMP tables live, the per-date counts in the
 * attendance log, and the teacher upsert. Parse is reset after each test so that the next test's
 * Application can initialise it again.
 */
package com.weltalia.amizoner.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.parse.ParseReset;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ParseReset runs after each test so that the next Application can set Parse up again.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ParseReset.reset();
	}

	@Test
	public void swapTempTablesMovesTheTempRowsLive() {
		AttendanceDatabase temp = new AttendanceDatabase(context, "AllCourses_TEMP");
		temp.insertCourse("CSE301", "Data Structures", 18, 20);
		temp.close2();
		temp = new AttendanceDatabase(context, "TimeTable_TEMP");
		temp.insertTimetableEntry("Monday", "09:00-09:55", "Room 101", "Data Structures");
		temp.close2();
		temp = new AttendanceDatabase(context, "UserPass_TEMP");
		temp.insertUserPass("student", "pw", "now", "Mr. Rahul Sharma ", "1001", "5", "18", "20", "75");
		temp.close2();

		// A handle with no table name is used for the swap, which acts on every _TEMP table filled
		// above.
		AttendanceDatabase db = new AttendanceDatabase(context);
		db.swapTempTables(1);
		db.close2();

		AttendanceDatabase courses = new AttendanceDatabase(context, "AllCourses");
		assertEquals("18", courses.getCourseField("Data Structures", "Attended"));
		courses.close2();
		AttendanceDatabase timetable = new AttendanceDatabase(context, "TimeTable");
		// The row was stored under "Monday", and the lookup by "monday" is still expected to find
		// it.
		assertEquals("Data Structures", timetable.getTimetableByDay("monday").get(0).get("CourseName"));
		timetable.close2();
		AttendanceDatabase user = new AttendanceDatabase(context, "UserPass");
		assertEquals("student", user.getValue("Username"));
		user.close2();
	}

	@Test
	public void dayQueriesCountAndListTheMarksOfThatDate() {
		AttendanceDatabase logs = new AttendanceDatabase(context, "AttendanceLogs");
		logs.insertAttendanceLog("Data Structures", "15/12/2026", "[2]", 1, 0);
		logs.insertAttendanceLog("Operating Systems", "15/12/2026", "[1]", 0, 1);
		// The last two arguments are summed per date. For 15/12 the absents are 0 + 1 + 2 = 3 and
		// the presents are 1 + 0 + 0 = 1. The third argument sets the order, so the row with "[1]"
		// comes first.
		logs.insertAttendanceLog("Discrete Mathematics", "15/12/2026", "[3]", 0, 2);
		logs.insertAttendanceLog("Data Structures", "14/12/2026", "[1]", 1, 0);

		// An empty second argument still returns every row of the date.
		ArrayList<HashMap<String, String>> day = logs.getAttendanceByDate("15/12/2026", "");
		assertEquals(3, day.size());
		assertEquals("Operating Systems", day.get(0).get("CourseName")); // ordered by time
		assertEquals(3, logs.countAbsentOnDate("15/12/2026"));
		assertEquals(1, logs.countPresentOnDate("15/12/2026"));
		assertFalse(logs.hasNoAbsences("15/12/2026"));
		// 14/12 has only a present mark, so it counts as having no absences.
		assertTrue(logs.hasNoAbsences("14/12/2026"));
		assertTrue(logs.hasNoAbsences("13/12/2026")); // no rows
		logs.close2();
	}

	@Test
	public void updateTeacherFieldInsertsAMissingTeacher() {
		AttendanceDatabase teachers = new AttendanceDatabase(context, "AllTeachers");
		// The first call inserts the teacher, because no row exists yet, and the second call
		// updates that same row.
		teachers.updateTeacherField("Cabin", "B-204", "Dr. Amit Kumar");
		assertEquals("B-204", teachers.getTeacherField("Dr. Amit Kumar", "Cabin"));
		teachers.updateTeacherField("Cabin", "C-101", "Dr. Amit Kumar");
		assertEquals("C-101", teachers.getTeacherField("Dr. Amit Kumar", "Cabin"));
		// a name with stray spaces is stored and found as insertTeacher stores it
		teachers.updateTeacherField("Cabin", "D-7", " Ms.  Neha Gupta ");
		// Surrounding spaces are dropped and the double space is collapsed, so " Ms.  Neha Gupta "
		// is stored as "Ms. Neha Gupta".
		assertEquals("D-7", teachers.getTeacherField("Ms. Neha Gupta", "Cabin"));
		teachers.close2();
	}
}
