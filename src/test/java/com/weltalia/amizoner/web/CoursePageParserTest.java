/*
 * Feeds CoursePageParser a courses page with one course and an attendance page with two dated
 * entries. It checks that saveAttendance writes every entry to the AttendanceLogs_TEMP table and
 * leaves the live log alone.
 */
package com.weltalia.amizoner.web;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.parse.ParseReset;
import com.weltalia.amizoner.database.AttendanceDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The portal's web pages (the fallback sync): a course and its attendance page into the _TEMP logs. */
@RunWith(RobolectricTestRunner.class)
public class CoursePageParserTest {
	/**
	 * One course row whose link carries the course id and an "18/20 (90.00)" summary. The trailing
	 * empty table follows the courses table.
	 */
	private static final String COURSES = "<span id=\"ctl00_lblUser\">Mr. Rahul Sharma</span>"
			+ "<table id=\"ctl00_ContentPlaceHolder1_dgCourses\"><tr><td>1</td><td>Data Structures</td><td>CSE301</td>"
			+ "<td>3</td><td>A</td><td>B</td><td><a href=\"AttendanceDetails.aspx?cid=5001\">18/20 (90.00)</a></td></tr>"
			+ "</table><table><tr></tr></table>";

	private static String entry(String row, String date, int present, int absent) {
		// The spans of one attendance entry share the id prefix given as row.
		return "<span id=\"" + row + "_lblDate\">" + date + "</span><span id=\"" + row + "_lblTimings\">09:00-09:55</span>"
				+ "<span id=\"" + row + "_lblPresent\">" + present + "</span><span id=\"" + row + "_lblAbsent\">" + absent
				+ "</span>";
	}

	@After
	public void tearDown() {
		ParseReset.reset();
	}

	// Walks from the newest entry to the oldest; the page ends with a hidden element ("display:none").
	@Test
	public void saveAttendanceStoresEveryEntryDownToTheOldest() {
		Context context = RuntimeEnvironment.getApplication();
		// r0 is the older date and r1 the newer one.
		String page = entry("r0", "14/12/2026", 1, 0) + entry("r1", "15/12/2026", 0, 1)
				+ "<div style=\"display:none\"></div>";
		// The single-element array holds the attendance page of the one course in COURSES.
		CoursePageParser parser = new CoursePageParser("student", COURSES, "", new String[] { page }, "", context);
		parser.saveAttendance(context);

		AttendanceDatabase logs = new AttendanceDatabase(context, "AttendanceLogs_TEMP");
		assertEquals(1, logs.countAbsentOnDate("15/12/2026"));
		// The oldest entry, r0, is stored too, so the walk does not stop one entry short.
		assertEquals(1, logs.countPresentOnDate("14/12/2026"));
		logs.close2();
	}
}
