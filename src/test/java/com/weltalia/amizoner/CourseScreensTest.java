/*
 * Exercises My Courses and a course's screen after a real login. It covers row colours, the
 * percent shown, the Overview tab's conclusions, the faculty cabin editing that persists to
 * AllTeachers, the Attendance tab's mark count and back navigation.
 */
package com.weltalia.amizoner;

import static com.weltalia.amizoner.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltalia.amizoner.database.AttendanceDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CourseScreensTest extends StandInTest {
	private static MyCoursesA myCourses() throws Exception {
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		home.findViewById(R.id.MyCourses).performClick();
		return Stand.next(home, MyCoursesA.class);
	}

	/**
	 * Scans the rows by their Course text and fails with an AssertionError naming the course when
	 * no row has it.
	 */
	private static int index(ListView list, String course) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((TextView) row(list, i).findViewById(R.id.Course)).getText().toString().equals(course)) {
				return i;
			}
		}
		throw new AssertionError(course);
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row each time, so no row view is
		// reused between lookups.
		return list.getAdapter().getView(i, null, list);
	}

	private static int colour(ListView list, String course) {
		return ((TextView) row(list, index(list, course)).findViewById(R.id.Percent)).getCurrentTextColor();
	}

	// Taps the course's row.
	private static OneSpecificCourseA open(MyCoursesA courses, String course) {
		ListView list = courses.getListView();
		int i = index(list, course);
		// Passes the row's position as both position and id.
		list.performItemClick(row(list, i), i, i);
		return Stand.next(courses, OneSpecificCourseA.class);
	}

	// A tab's activity with the intent the course screen gives its tab (TabHost runs it on a phone).
	private static <T extends Activity> T tab(OneSpecificCourseA course, String tag, Class<T> screen) {
		// Builds the tab's activity from the intent in the TabHost spec, because the tab content
		// is not started by the host here.
		Intent intent = shadowOf(shadowOf(course.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	// Green with classes to spare, yellow with none, red at or below the target (75); a tap opens the course.
	@Test
	public void myCoursesColoursAndOpensACourse() throws Exception {
		MyCoursesA courses = myCourses();
		ListView list = courses.getListView();
		assertEquals(Color.parseColor("#347235"), colour(list, "Data Structures"));
		assertEquals(Color.parseColor("#DD7500"), colour(list, "Operating Systems"));
		assertEquals(Color.parseColor("#C11B17"), colour(list, "Discrete Mathematics"));
		OneSpecificCourseA course = open(courses, "Discrete Mathematics");
		assertEquals("Discrete Mathematics", text(course, R.id.Course));
		// The shown percent is rounded to two places. For example, 9 of 13 gives 900 / 13 =
		// 69.230..., which becomes 69.23.
		assertEquals("69.23", text(course, R.id.Percent));
	}

	// Overview: conclusions above and below the target, the cabin saved under the shown faculty, next
	// faculty; Attendance tab: the course's marks; back returns to My Courses.
	@Test
	public void courseOverviewAndAttendanceTabs() throws Exception {
		OneSpecificCourseA course = open(myCourses(), "Data Structures");
		OneSpecificCourseA_Overview overview = tab(course, "Overview", OneSpecificCourseA_Overview.class);
		// The texts match AttendanceCalc with 18 of 20: classesCanMiss = ceil((1800 - 1500) / 75)
		// - 1 = 3. After four misses, classesToAttend(18, 24, 75) = floor(0 / 25) + 1 = 1, because
		// exactly 75% does not count as above the target.
		assertEquals("You can miss 3 classes \nto maintain 75.0%", text(overview, R.id.txtConclusion));
		assertEquals("If you miss 4 classes, you must \nattend 1 more to cross 75.0%", text(overview, R.id.txtConclusion2));

		assertEquals("Dr. Amit Kumar", text(overview, R.id.FacultyName));
		((EditText) overview.findViewById(R.id.FacultyCabin)).setText("E-201");
		overview.findViewById(R.id.nextFaculty).performClick();
		assertEquals("Ms. Neha Gupta", text(overview, R.id.FacultyName));
		assertEquals("", text(overview, R.id.FacultyCabin));
		overview.findViewById(R.id.nextFaculty).performClick();
		assertEquals("Dr. Amit Kumar", text(overview, R.id.FacultyName));
		assertEquals("E-201", text(overview, R.id.FacultyCabin));
		// The cabin must also be stored in the AllTeachers table, not only kept on screen.
		AttendanceDatabase teachers = new AttendanceDatabase(overview, "AllTeachers");
		assertEquals("E-201", teachers.getTeacherField("Dr. Amit Kumar", "Cabin"));
		teachers.close2();

		ListView marks = tab(course, "Attendance", OneSpecificCourseA_AttendLogs.class).getListView();
		assertEquals(20, marks.getAdapter().getCount());

		overview.onBackPressed();
		course = open(Stand.next(overview, MyCoursesA.class), "Discrete Mathematics");
		overview = tab(course, "Overview", OneSpecificCourseA_Overview.class);
		// For 9 of 13: classesToAttend = floor((975 - 900) / 25) + 1 = 4. After one miss (9 of
		// 14): floor((1050 - 900) / 25) + 1 = 7.
		assertEquals(" You must attend atleast 4\nmore classes to cross 75.0%", text(overview, R.id.txtConclusion));
		assertEquals("If you miss one class, you must \nattend 7 more to cross 75.0%", text(overview, R.id.txtConclusion2));
	}
}
