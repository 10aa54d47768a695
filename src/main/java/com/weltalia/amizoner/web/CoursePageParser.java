/*
 * Scrapes a student's course list, teacher list, per-course attendance pages and timetable page,
 * and writes each kind of data into a freshly cleared temporary table of AttendanceDatabase.
 * Course rows are cut out with indexOf arithmetic into parallel arrays that share one index per
 * course. Teacher lookup, timetable matching and attendance logging all read those arrays by that
 * index, so parseCourses must run first. The six-argument constructor runs parseCourses and then
 * parseTeachers, and also reads the user-name and time labels; the one-argument constructor fills
 * only course data. The timetable is read with jsoup rather than with raw string searches.
 */
package com.weltalia.amizoner.web;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.attendancedata.DateTextUtils;
import com.weltalia.amizoner.attendancedata.Hashing;
import com.weltalia.amizoner.database.AttendanceDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CoursePageParser {

	/**
	 * Size of every per-course array; a page with more course rows than this makes parseCourses
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static int MAX_COURSES = 40;

	/**
	 * Sums of the enrolled and capacity counts over first-table rows only; second-table rows are
	 * stored per course but are not added here.
	 */
	public int totalCapacity = 0;
	public int totalEnrolled = 0;

	public String studentName;
	public String currentDate;

	DateTextUtils htmlExtractor = new DateTextUtils();

	private String courseHtml;
	private String teacherHtml;
	/**
	 * One page per course, indexed like courseCodes; saveAttendance reads entries 0 to
	 * courseCount-1.
	 */
	private String[] attendanceHtml;
	private String timetableHtml;

	private String[] courseCodes = new String[MAX_COURSES];
	private String[] teacherNames = new String[MAX_COURSES];
	private String[] teacherIds = new String[MAX_COURSES];
	private String[] courseTitles = new String[MAX_COURSES];
	private String[] courseUrls = new String[MAX_COURSES];
	private int[] enrolled = new int[MAX_COURSES];
	private int[] capacity = new int[MAX_COURSES];
	/**
	 * Scratch values for the attendance entry being stored, overwritten for each entry and each
	 * course by saveAttendance.
	 */
	private String attendanceDate;
	private String timings;
	private int presentCount;
	private int absentCount;

	private String userTag;
	/**
	 * courseCount covers rows from both tables; secondTableCount tells how many came from the
	 * second table, and those rows occupy the last secondTableCount indexes.
	 */
	private int courseCount = 0, secondTableCount = 0;

	private int counter = 0;

	private String[] rowLabels = new String[MAX_COURSES];
	private String[] slotLabels = new String[56];

	public CoursePageParser(String courseHtml) {
		this.courseHtml = courseHtml;
		parseCourses();
	}

	public CoursePageParser(String userTag, String courseHtml,
			String teacherHtml, String[] attendanceHtml, String timetableHtml,
			Context applicationContext) {
		this.courseHtml = courseHtml;
		this.teacherHtml = teacherHtml;
		this.attendanceHtml = attendanceHtml;
		this.timetableHtml = timetableHtml;
		studentName = htmlExtractor.substringBetween(this.courseHtml,
				"<span id=\"ctl00_lblUser\">", "</span>");
		currentDate = htmlExtractor.substringBetween(this.courseHtml,
				"<span id=\"ctl00_lblTime\">", "</span>");

		this.userTag = userTag;
		parseCourses();
		parseTeachers();
	}

	/**
	 * Replaces the date scraped from the page with the device's current date, formatted as
	 * zero-padded year-month-day.
	 */
	public String updateDate() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		currentDate = dateFormat.format(date);
		return currentDate;

	}

	public String getGender() {
		// The "$" placed before the name serves as the start marker, so the extracted text is the
		// name's first word, up to the first space. "Mr" or "Mr." in any letter case gives "M",
		// and any other first word gives "F".
		String str = htmlExtractor.substringBetween("$" + studentName, "$", " ")
				.trim();
		if (str.equalsIgnoreCase("Mr") || (str.equalsIgnoreCase("Mr.")))
			return "M";
		else
			return "F";
	}

	public int getCourseCount() {
		return courseCount;
	}

	public int getSecondTableCount() {
		return secondTableCount;
	}

	public String getCourseUrl(int courseNo) {
		return courseUrls[courseNo];
	}

	public int getCapacity(int courseNo) {
		return capacity[courseNo];
	}

	public void parseTeachers() {

		// Each lookup searches teacherHtml after the course's code, so the codes must already be
		// filled by parseCourses.
		for (int i = 0; i < courseCount; i++) {

			Log.d("TeacherFinder" + i, ""
					+ htmlExtractor.substringBetweenAfter(teacherHtml,
							"lblNoFac\">", "</span>", courseCodes[i]));

			// A no-faculty label longer than two characters marks the course as having no teacher;
			// a shorter label falls through to the staff-name label.
			if (htmlExtractor.substringBetweenAfter(teacherHtml,
					"lblNoFac\">", "</span>", courseCodes[i]).length() > 2) {
				teacherNames[i] = "No One Allotted";
			} else {
				teacherNames[i] = htmlExtractor.substringBetweenAfter(
						teacherHtml, "lblStaffName\">", "</span>",
						courseCodes[i]);
			}
			// The id is the first bracketed text after the code; saveTimetable later matches
			// timetable cells against it.
			teacherIds[i] = htmlExtractor.substringBetweenAfter(teacherHtml,
					"[", "]", courseCodes[i]);
		}

	}

	public void parseCourses() {

		// The count restarts at zero so that both tables fill the arrays from index 0.
		courseCount = 0;

		int tablePosition, startPosition, stopPosition, carry;
		String currentRow;

		tablePosition = courseHtml.indexOf("ctl00_ContentPlaceHolder1_dgCourses");
		if (tablePosition != -1) {
			startPosition = courseHtml.indexOf("<tr>", tablePosition);
			stopPosition = courseHtml.indexOf("</tr>", startPosition);

			// Rows are taken while the next row's end tag lies before the table's closing tag.
			// Each row is the text from its "<tr>" up to, but not including, its "</tr>".
			while (stopPosition < courseHtml.indexOf("</table>", tablePosition)) {

				courseCount++;
				currentRow = courseHtml.substring(startPosition, stopPosition);
				// Positions advance before the row is parsed, so the next loop test already sees
				// the following row.
				startPosition = courseHtml.indexOf("<tr>", stopPosition);
				stopPosition = courseHtml.indexOf("</tr>", startPosition);

				// First-table URLs are the text between the attendance details path and the link's
				// closing quote.
				courseUrls[courseCount - 1] = htmlExtractor.substringBetween(
						currentRow, Hashing.attendanceDetailsPath, "\"");

				carry = 0;

				// Finds the Nth "<td>" in the row. Each pass steps one past the last match so the
				// same tag is not found twice; for example, two passes from 0 land on the second
				// cell, which holds the title.
				for (int i = 2; i > 0; i--) {
					carry++;
					carry = currentRow.indexOf("<td>", carry);
				}

				int cellEnd = currentRow.indexOf("</td>", carry);

				// Text starts after the "<td>" tag, and nested tags are removed non-greedily,
				// leaving only the cell text.
				courseTitles[courseCount - 1] = currentRow.substring(carry
						+ "<td>".length(), cellEnd).replaceAll("<.*?>", "");

				carry = 0;

				// Three passes reach the third cell, which holds the course code; the literal 4
				// below is the length of "<td>".
				for (int i = 3; i > 0; i--) {
					carry++;
					carry = currentRow.indexOf("<td>", carry);
				}

				cellEnd = currentRow.indexOf("</td>", carry);

				courseCodes[courseCount - 1] = currentRow.substring(carry + 4,
						cellEnd).replaceAll("<.*?>", "");

				carry = 0;

				// Seven passes reach the seventh cell. After its first `">` it holds
				// "enrolled/capacity ", so `">35/60 ` gives 35 and 60; a missing slash or trailing
				// space makes parseInt throw.
				for (int i = 7; i > 0; i--) {
					carry++;
					carry = currentRow.indexOf("<td>", carry);
				}

				int countStart = currentRow.indexOf("\">", carry);
				int slashPos = currentRow.indexOf("/", countStart);
				int spacePos = currentRow.indexOf(" ", countStart);

				enrolled[courseCount - 1] = Integer.parseInt(currentRow
						.substring(countStart + 2, slashPos));
				capacity[courseCount - 1] = Integer.parseInt(currentRow
						.substring(slashPos + 1, spacePos));

				totalEnrolled += enrolled[courseCount - 1];
				totalCapacity += capacity[courseCount - 1];

			}

			// The second table is searched for only when the first was found, and its rows
			// continue filling the same arrays after the first table's rows.
			tablePosition = courseHtml.indexOf("ctl00_ContentPlaceHolder1_tr1");
			if (tablePosition != -1) {

				startPosition = courseHtml.indexOf("<tr>", tablePosition);
				stopPosition = courseHtml.indexOf("</tr>", startPosition);

				secondTableCount = 0;

				while (stopPosition < courseHtml.indexOf("</table>",
						tablePosition)) {

					courseCount++;
					secondTableCount++;
					currentRow = courseHtml.substring(startPosition,
							stopPosition);

					startPosition = courseHtml.indexOf("<tr>", stopPosition);
					stopPosition = courseHtml.indexOf("</tr>", startPosition);

					String codingPath = htmlExtractor.substringBetween(
							currentRow, Hashing.courseCodingPath, "\"");

					// Appending "&" gives the last query parameter a terminator as well; if the
					// two parameters read 12 and 3, the stored URL is "12&sgid=3".
					String cid = htmlExtractor.substringBetween(codingPath
							+ "&", Hashing.cidParam + "=", "&");
					String sgid = htmlExtractor.substringBetween(codingPath
							+ "&", Hashing.sgidParam + "=", "&");

					courseUrls[courseCount - 1] = cid + "&sgid=" + sgid;

					carry = 0;

					for (int i = 2; i > 0; i--) {
						carry++;
						carry = currentRow.indexOf("<td>", carry);
					}

					int cellEnd = currentRow.indexOf("</td>", carry);

					courseTitles[courseCount - 1] = currentRow.substring(carry
							+ "<td>".length(), cellEnd).replaceAll("<.*?>", "");

					carry = 0;

					for (int i = 3; i > 0; i--) {
						carry++;
						carry = currentRow.indexOf("<td>", carry);
					}

					cellEnd = currentRow.indexOf("</td>", carry);

					courseCodes[courseCount - 1] = currentRow.substring(
							carry + 4, cellEnd).replaceAll("<.*?>", "");

					carry = 0;

					for (int i = 7; i > 0; i--) {
						carry++;
						carry = currentRow.indexOf("<td>", carry);
					}

					int countStart = currentRow.indexOf("\">", carry);
					int slashPos = currentRow.indexOf("/", countStart);
					int spacePos = currentRow.indexOf(" ", countStart);

					enrolled[courseCount - 1] = Integer.parseInt(currentRow
							.substring(countStart + 2, slashPos));
					capacity[courseCount - 1] = Integer.parseInt(currentRow
							.substring(slashPos + 1, spacePos));

				}

			}
		}

	}

	public void saveLogin(Context c, String username, String password, String thresholdPercent) {

		AttendanceDatabase myDb;

		myDb = new AttendanceDatabase(c, "UserPass_TEMP");
		myDb.clearTable();
		// Stores one row holding the credentials, the scraped name and date, and both totals
		// converted to strings.
		myDb.insertUserPass(username, password, currentDate, studentName + " ",
				"", "", "" + totalEnrolled, "" + totalCapacity,
				thresholdPercent);
		myDb.close2();

	}

	public void saveCourses(Context c) {

		AttendanceDatabase myDb;
		myDb = new AttendanceDatabase(c, "AllCourses_TEMP");
		myDb.clearTable();

		// Index 0 exists even when no course was parsed, so in that case the event carries null
		// fields and zero counts.
		EasyTracker.getTracker().trackEvent("HTML-PARSE", "Course",
				userTag + " " + courseUrls[0] + " " + courseCodes[0] + " "
						+ enrolled[0] + " " + capacity[0], null);

		// Rows are written in parse order, with first-table courses before second-table ones.
		for (int i = 0; i < courseCount; i++) {
			myDb.insertCourse(courseUrls[i], courseCodes[i], enrolled[i],
					capacity[i]);
			System.out.println(courseUrls[i] + " " + courseTitles[i] + " "
					+ courseCodes[i] + " " + enrolled[i] + " " + capacity[i]);
		}

		myDb.close2();
	}

	public void saveCourseTeachers(Context c) {

		AttendanceDatabase myDb;
		myDb = new AttendanceDatabase(c, "CourseTeachers_TEMP");
		myDb.clearTable();

		EasyTracker.getTracker().trackEvent(
				"HTML-PARSE",
				"CourseTeacher",
				userTag + " " + courseCodes[0] + " " + courseTitles[0], null);

		for (int i = 0; i < courseCount; i++) {
			myDb.insertCourseTeacher(courseCodes[i], teacherNames[i],
					courseTitles[i]);
			System.out.println(courseCodes[i] + " " + teacherNames[i] + " "
					+ courseTitles[i]);
		}

		myDb.close2();
	}

	// Parse the user's timetable
	public boolean saveTimetable(Context c) {

		/*
		 * rows are assumed to be days and columns are assumed to be timeslots.
		 */
		
		List<String> columnHeadersList = new ArrayList<String>();
		/*
		 * stores the title of the columns
		 */

		Element table;

		// Counts inserted cells; if it stays at zero the method returns false.
		int entryCount = 0;

		String[] day = { "Monday", "Tuesday", "Wednesday", "Thursday",
				"Friday", "Saturday", "Sunday" };

		AttendanceDatabase myDb;
		myDb = new AttendanceDatabase(c, "TimeTable_TEMP");
		// The table is cleared before parsing, so every false return leaves it empty; the finally
		// block closes the database on each path.
		myDb.clearTable();

		try {
			Document doc = Jsoup.parse(timetableHtml);

			Elements data = doc.select("table#ctl00_ContentPlaceHolder1_dg");

			if (data.size() < 1) {
				return false;
			}

			table = data.get(0);

			if (table.hasText()) {
				int rowCount = 0, columnCount;
				for (Element row : table.select("tr")) {
					rowCount++;
					columnCount = 0;
					String rowDataDay="";
					for (Element cell : row.select("td")) {
						columnCount++;

						String dataColumnCell = cell.html().replace("\n",
								" ");
						// The first row is the header. Its first cell is skipped and every other
						// cell adds one session label, so header index k belongs to column k+2.
						if (rowCount == 1) {
							if (columnCount == 1)
								continue;
							String sessionheader = htmlExtractor
									.substringBetween(dataColumnCell,
											"SESSION", "<").replaceAll("\\s+",
											"").trim();
							// Appending "$@$" provides an end marker, so the label is everything
							// from the first "<br>" to the cell's end, with all whitespace
							// removed.
							dataColumnCell = dataColumnCell + "$@$";
							sessionheader = htmlExtractor.substringBetween(
									dataColumnCell, "<br>", "$@$")
									.replaceAll("\\s+", "").trim();
							columnHeadersList.add(sessionheader);
							continue;
						}
						// Later rows start with a day cell. Its text before the first tag is
						// matched, ignoring case, against the seven day names; no match leaves the
						// day empty.
						if (columnCount == 1) {
							// Day of the week
							String firstCell = htmlExtractor.substringBetween(
									dataColumnCell, "", "<");
							firstCell = firstCell.replaceAll("\\s+", " ").trim();
							
							rowDataDay = "";
							int dayCount = -1;
							for (String dayName : day) {
								dayCount++;
								if (dayName.equalsIgnoreCase(firstCell)) {
									rowDataDay = day[dayCount];
									break;
								}
							}

							Log.e("DAY", rowDataDay);
							continue;
						}
						// reached a data cell of the timetable

						String section = columnHeadersList.get(columnCount-2);

						// In the main format, the first bold part is read as the label to match,
						// and the bold text after the first "</b>" is read as the subject.
						String subject = htmlExtractor
								.substringBetweenAfter(dataColumnCell, "<b>",
										"</b>", "</b>");
						subject = subject.replaceAll("\\s+", " ").trim();
						String teacherName = htmlExtractor.substringBetween(
								dataColumnCell, "<b>", "</b>");
						teacherName = teacherName.replaceAll("\\s+", " ").trim();

						System.out.println("InitialCheck="+rowDataDay + "-" + section + "-"
								+ subject + "-" + teacherName);

						// In the fallback format, the subject is the text after the first "<br>"
						// and the label is the text before it. Only in this branch are cells with
						// an empty day, section or label skipped.
						if (subject.trim().isEmpty()
								|| teacherName.trim().isEmpty()) {
							subject = dataColumnCell + "$@$";
							subject = htmlExtractor.substringBetweenAfter(
									subject, "<br>", "$@$", "<br>").replaceAll(
									"\\s+", " ").trim();
							teacherName = htmlExtractor.substringBetween(
									dataColumnCell, "", "<br>").replaceAll(
									"\\s+", " ").trim();
							if (rowDataDay.trim().isEmpty()
									|| section.trim().isEmpty())
								continue;
							if (teacherName.trim().isEmpty())
								continue;
						}

						// A cell matches a course by title or by teacher id, and the first match
						// wins. No match leaves "".
						String courseCode = "";
						// The label is compared with each course's title and teacher id after
						// whitespace is collapsed, so teacherIds must have been filled by
						// parseTeachers.
						for (int i = 0; i < getCourseCount(); i++) {
							if (courseTitles[i].replaceAll("\\s+", " ").trim()
									.equalsIgnoreCase(
											teacherName.replaceAll("\\s+", " ")
													.trim())) {

								courseCode = courseCodes[i];
								break;
							}
							if (teacherIds[i].replaceAll("\\s+", " ").trim()
									.equalsIgnoreCase(
											teacherName.replaceAll("\\s+", " ")
													.trim())) {

								courseCode = courseCodes[i];

								break;
							}
						}

						System.out.println(rowDataDay + "-" + section + "-" + subject
								+ "-" + courseCode);
						myDb.insertTimetableEntry(rowDataDay, section, subject,
								courseCode);

						entryCount++;
					}

				}
			}

			if (entryCount <= 0) {
				return false;
			}

		} finally {
			myDb.close2();
		}
		return true;
	}

	public void saveAttendance(Context c) {

		AttendanceDatabase myDb;
		myDb = new AttendanceDatabase(c, "AttendanceLogs_TEMP");
		myDb.clearTable();

		try {
			for (int i = 0; i < courseCount; i++) {
				// A page of five characters or fewer is treated as having no attendance for that
				// course.
				if (attendanceHtml[i].length() <= 5)
					continue;
				// Starts at the last date label on the page and walks backwards through earlier
				// ones.
				attendanceDate = htmlExtractor.substringBetweenLast(
						attendanceHtml[i], "lblDate\">", "</span>");

				// If the newest entry's counts cannot be read, the whole course is skipped after
				// its page is printed.
				try {

					timings = htmlExtractor.substringBetweenLast(attendanceHtml[i],
							"lblTimings\">", "</span>");

					presentCount = Integer.parseInt(htmlExtractor
							.substringBetweenLast(attendanceHtml[i],
									"lblPresent\">", "</span>").trim());

					absentCount = Integer.parseInt(htmlExtractor
							.substringBetweenLast(attendanceHtml[i],
									"lblAbsent\">", "</span>").trim());
				} catch (Exception e) {
					System.out.println(attendanceHtml[i]);
					continue;
				}

				Log.d("AttLogsFinder" + i, attendanceDate);

				EasyTracker.getTracker().trackEvent(
						"HTML-PARSE",
						"AttendanceLogs",
						userTag + " " + courseCodes[i] + attendanceDate + timings
								+ presentCount + absentCount, null);

				// The loop ends once the extractor yields "none" in place of a date.
				while (!attendanceDate.equalsIgnoreCase("none")) {
					System.out.println(courseCodes[i] + attendanceDate + timings
							+ presentCount + absentCount);
					myDb.insertAttendanceLog(courseCodes[i], attendanceDate,
							timings, presentCount, absentCount);

					// Moves one entry back by finding the date label that comes before the current
					// date's label.
					attendanceDate = htmlExtractor.substringBetweenLastBefore(
							attendanceHtml[i], "lblDate\">", "</span>", "lblDate\">"
									+ attendanceDate);
					// The oldest entry is stored; there are no counts to read for "none".
					if (attendanceDate.equalsIgnoreCase("none")) {
						break;
					}
					// Details for an earlier entry come from the labels after that date's text. A
					// count that fails to parse here is not caught and ends saveAttendance, while
					// the finally block still closes the database.
					timings = htmlExtractor.substringBetweenAfter(attendanceHtml[i],
							"lblTimings\">", "</span>", attendanceDate);

					presentCount = Integer.parseInt(htmlExtractor
							.substringBetweenAfter(attendanceHtml[i],
									"lblPresent\">", "</span>", attendanceDate)
							.trim());

					absentCount = Integer.parseInt(htmlExtractor
							.substringBetweenAfter(attendanceHtml[i],
									"lblAbsent\">", "</span>", attendanceDate)
							.trim());
					Log.d("AttLogsFinder" + i, attendanceDate);

				}

			}

		} finally {
			myDb.close2();
		}

	}

}
