/*
 * Stores and reads a student's attendance data in one SQLite table per instance: a login record,
 * courses with attended and conducted counts, teachers, course-teacher links, per-class attendance
 * logs and a weekly timetable. Most reads, and the teacher upsert, first call tableExists, which
 * probes the table with a SELECT, and then take a fresh database handle from the helper. The
 * insert methods collapse whitespace in text values, so lookups by name must use the same
 * normalized form. New data can be written into the _TEMP copies of the tables, and swapTempTables
 * then replaces the live tables with them in one transaction.
 */
package com.weltalia.amizoner.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.DateTextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AttendanceDatabase {
	/**
	 * The table that every per-table method targets. It is placed into the SQL text directly, so
	 * it must be an existing table name. Only the three-argument constructor sets it.
	 */
	private String tableName;
	/**
	 * Read only by the failure path in tableExists, which casts it to Activity. Only the
	 * three-argument constructor sets it.
	 */
	private Context context;
	private SQLiteOpenHelper dbHelper;
	/**
	 * Set only by open() and read only by isOpen(); every other method gets its own handle from
	 * dbHelper.
	 */
	private SQLiteDatabase openDb;

	/**
	 * Methods that touch the database need resetDatabase to assign a helper before they can be
	 * used on an instance built this way.
	 */
	public AttendanceDatabase() {
		// no context parameter, so no database helper is created
	}

	/**
	 * tableName stays null here, so only methods that name their tables in their own SQL, such as
	 * resetDatabase and swapTempTables, are meaningful on this instance.
	 */
	public AttendanceDatabase(Context ctx) {
		dbHelper = new DatabaseHelper(ctx);
	}

	public AttendanceDatabase(Context ctx, String tblName) {
		this.tableName = tblName;
		dbHelper = new DatabaseHelper(ctx);
		context = ctx;

		// When the named table can't be queried, the whole set of tables is created. A name
		// containing "TEMP" (for example "AllCourses_TEMP") creates the _TEMP set, and any other
		// name creates the live set. Because createTables uses "if not exists", tables that
		// already exist are left untouched.
		if (!tableExists()) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			if (tblName.contains("TEMP"))
				DatabaseHelper.createTables(db, true);
			else
				DatabaseHelper.createTables(db, false);
		}
	}

	public void close2() {
		dbHelper.close();
	}

	public void open() {
		openDb = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		return openDb != null && openDb.isOpen();
	}

	/**
	 * Deletes every row but keeps the table. Does nothing when the table can't be queried.
	 */
	public void clearTable() {
		if (tableExists()) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(tableName, null, null);
		}
	}

	/**
	 * Swaps in a helper built on ctx, drops only the live UserPass table and wipes the NoticeBoard
	 * preferences. Other tables and their rows remain. Any exception from clearing the preferences
	 * is ignored.
	 */
	public void resetDatabase(Context ctx) {

		dbHelper = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// drop UserPass if it exists
		db.execSQL("DROP TABLE IF EXISTS UserPass");

		// Clear the NoticeBoard preferences
		try{
			SharedPreferences prefs = ctx
					.getSharedPreferences("NoticeBoard", Context.MODE_PRIVATE);
			prefs.edit().clear().commit();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Returns null when the table can't be queried, "" when it has no rows, and otherwise the
	 * field from the first row. The field is placed in the SQL text, so it must be a column name.
	 */
	public String getValue(String field) {
		String value = null;
		if (tableExists()) {
			// reference: dbhelper must have been initialized already
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT " + field + " FROM " + tableName,
					null);
			value = "";
			if (c.getCount() > 0) {
				c.moveToNext();
				value = c.getString(c.getColumnIndex(field));
			}
			c.close();
		}
		return value;
	}

	/**
	 * With no where clause, the new value is written to every row of the table. There is no
	 * tableExists check here.
	 */
	public void updateField(String field, String value) {
		ContentValues cv = new ContentValues();
		cv.put(field, value);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(tableName, cv, null, null);
	}

	/**
	 * Works as an upsert. The name is matched as insertTeacher stores it (whitespace collapsed and
	 * trimmed). When no row has this TName, a teacher with an empty cabin is inserted and the
	 * update is retried once.
	 */
	public void updateTeacherField(String field, String value, String cname) {
		if (tableExists()) {
			cname = cname.replaceAll("\\s+", " ").trim();
			ContentValues cv = new ContentValues();
			cv.put(field, value);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.update(tableName, cv, "TName = ?", new String[] { cname }) == 0) {

				insertTeacher(cname, "");
				db.update(tableName, cv, "TName = ?", new String[] { cname });
			}
		}
	}

	/**
	 * Counts rows whose CName equals cname exactly, so the name must be in the trimmed, collapsed
	 * form the insert methods store. Returns 0 when the table can't be queried.
	 */
	public int countRecordsForCourse(String cname) {
		int recordcount = 0;
		if (tableExists()) {
			// reference: dbhelper must have been initialized already
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM " + tableName
					+ " WHERE CName=?", new String[] { cname });
			recordcount = c.getCount();
			c.close();
		}
		return recordcount;
	}

	public String getCourseTeacherField(String cname, String field,
			Integer index) {
		// Index 0 is treated as 1 and gives the first matching row. An index below 0 or above the
		// match count never matches, so "" is returned. Example: with 3 rows for the course, index
		// 2 moves the cursor twice and reads the second row, while index 5 gives "".
		if (index == 0) { // index is 1-based
			index = 1;
		}
		String value = "";
		if (tableExists()) {
			// reference: dbhelper must have been initialized already
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM " + tableName
					+ " WHERE CName=?", new String[] { cname });
			int numr = c.getCount();

			// i is incremented before the test, so it runs from 1 to numr and stays in step with
			// the cursor's 1-based row. The loop body never runs when there are no matching rows.
			for (int i = 0; (++i <= numr && numr > 0);) {
				c.moveToNext();
				if (i == index) {
					value = c.getString(c.getColumnIndex(field));
					break;
				}
			}
			c.close();
		}
		Log.i(field + " of Course-Teacher: ", "|" + value + "|");
		// Trimmed as well as collapsed here because insertCourseTeacher collapses TName but does
		// not trim it.
		value = value.replaceAll("\\s+", " ").trim();
		return value;
	}

	/**
	 * Reads the field from the first row whose CName matches, or returns "" when no row matches or
	 * the table can't be queried.
	 */
	public String getCourseField(String cname, String field) {
		String value = "";
		if (tableExists()) {
			// reference: dbhelper must have been initialized already
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM " + tableName
					+ " WHERE CName=?", new String[] { cname });
			if (c.getCount() > 0) {
				c.moveToNext();
				value = c.getString(c.getColumnIndex(field));
			}
			c.close();
		}
		return value;
	}

	/**
	 * Uses the first row whose TName matches exactly. The result is collapsed but not trimmed,
	 * unlike getCourseTeacherField.
	 */
	public String getTeacherField(String tname, String field) {
		String value = "";
		if (tableExists()) {
			// reference: dbhelper must have been initialized already
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT * FROM " + tableName
					+ " WHERE TName=?", new String[] { tname });
			if (c.getCount() > 0) {
				c.moveToNext();
				value = c.getString(c.getColumnIndex(field));
			}
			c.close();
		}
		Log.i("Details of Teacher> " + field + ":", "|" + value + "|");
		value = value.replaceAll("\\s+", " ");
		return value;

	}

	/**
	 * Returns true when "SELECT * FROM tableName" runs without throwing, and false when it throws,
	 * for example on a missing table. If the helper can't open the database at all, a toast is
	 * shown, context is finished as an Activity, the error is reported to the tracker and false is
	 * returned.
	 */
	public boolean tableExists() {
		boolean dbexists = false;
		SQLiteDatabase db = null;

		// reference: dbhelper must have been initialized already
		try {
			db = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(),
					"OVERLOAD! Shutting down...", Toast.LENGTH_LONG).show();
			((Activity) context).finish();
			EasyTracker.getTracker().trackException(
					"VaultWindow:DoesItExist:" + e.getMessage(), false);
			return false;
		}

		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + tableName, null);
			if (c == null)
				return true;
			dbexists = true;
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return dbexists;
	}

	/**
	 * Builds one map per course row with the keys Name, Attended, Conducted and Percentage. The
	 * percentage comes from AttendanceCalc and is then rounded. Returns an empty list when the
	 * table is missing or empty.
	 */
	public ArrayList<HashMap<String, String>> getAllCourseAttendance() {
		ArrayList<HashMap<String, String>> TmpArray = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = null;
		if (tableExists()) {
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "CName", "Attended",
					"Conducted" }, null, null, null, null, null);

			int cindex = c.getColumnIndex("CName");
			int aindex = c.getColumnIndex("Attended");
			int cdindex = c.getColumnIndex("Conducted");

			AttendanceCalc ac = new AttendanceCalc();

			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();

					// Add child items to list
					map.put("Name", c.getString(cindex));

					// Integer columns are turned into strings by concatenation, because every map
					// value is a String.
					map.put("Attended", c.getInt(aindex) + "");
					map.put("Conducted", c.getInt(cdindex) + "");
					// Generate percentage value
					double tm = ac.calculatePercentage(c.getInt(aindex), c.getInt(cdindex));
					tm = ac.roundPercentage(tm);
					map.put("Percentage", tm + "");

					TmpArray.add(map);
					Log.i("Retrieve:", "|" + c.getString(cindex) + "|"
							+ c.getInt(aindex) + "|" + c.getInt(cdindex) + "|");
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}

		return TmpArray;
	}

	/**
	 * Rows come back in the table's natural order, because no orderBy is given. Date is
	 * reformatted by DateTextUtils. Period is the Time text with "][" spaced out, so "[1][2]"
	 * becomes "[1] [2]".
	 */
	public ArrayList<HashMap<String, String>> getAttendanceLogs(
			String coursename) {
		ArrayList<HashMap<String, String>> TmpArray = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = null;
		if (tableExists()) {
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "CName", "Date",
					"Time", "Present", "Absent" }, "CName=?",
					new String[] { coursename }, null, null, null);

			int dindex = c.getColumnIndex("Date");
			int tindex = c.getColumnIndex("Time");
			int aindex = c.getColumnIndex("Present");
			int absentIndex = c.getColumnIndex("Absent");

			if (c.moveToFirst()) {
				DateTextUtils dtu = new DateTextUtils();
				do {
					HashMap<String, String> map = new HashMap<String, String>();

					// Add child items to list
					map.put("Date", dtu.reformatDate(c.getString(dindex)));
					map.put("Period",
							c.getString(tindex).replace("][", "] [") + "");
					map.put("Present", c.getInt(aindex) + "");
					map.put("Absent", c.getInt(absentIndex) + "");

					TmpArray.add(map);
					Log.i("Retrieve:", "|" + c.getString(dindex) + "|"
							+ c.getString(tindex) + "|" + c.getInt(aindex)
							+ "|" + c.getInt(absentIndex) + "|");
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}

		return TmpArray;
	}

	/**
	 * preference is appended after "Date=? ", so it must be empty or a valid continuation of the
	 * where clause, for example "AND Absent > 0". Rows are sorted by the Time text.
	 */
	public ArrayList<HashMap<String, String>> getAttendanceByDate(String date,
			String preference) {
		ArrayList<HashMap<String, String>> TmpArray = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = null;
		if (tableExists()) {
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "CName", "Date",
					"Time", "Present", "Absent" }, "Date=? "
					+ preference, new String[] { date }, null, null, "Time");

			int cindex = c.getColumnIndex("CName");
			int tindex = c.getColumnIndex("Time");
			int aindex = c.getColumnIndex("Present");
			int absentIndex = c.getColumnIndex("Absent");

			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();

					// Add child items to list
					map.put("CourseName", c.getString(cindex));
					map.put("Period",
							c.getString(tindex).replace("][", "] [") + "");
					map.put("Present", c.getInt(aindex) + "");
					map.put("Absent", c.getInt(absentIndex) + "");

					TmpArray.add(map);
					Log.i("Retrieve:", "||" + c.getString(cindex) + "|"
							+ c.getString(tindex) + "|" + c.getInt(aindex)
							+ "|" + c.getInt(absentIndex) + "|");
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}

		return TmpArray;
	}

	/**
	 * The day is trimmed and upper-cased to match the upper-cased Day that insertTimetableEntry
	 * stores. Session is a text column, so sorting is by text, for example "10:00" comes before
	 * "9:00".
	 */
	public ArrayList<HashMap<String, String>> getTimetableByDay(String day) {
		Log.e("Retrieve:", "|" + day + "|");
		ArrayList<HashMap<String, String>> TmpArray = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = null;
		if (tableExists()) {
			Log.e("Exists:", "|" + day + "|");
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "Session", "Course",
					"Classroom" }, "Day=? ",
					new String[] { day.trim().toUpperCase() }, null, null, "Session");

			int sessionIndex = c.getColumnIndex("Session");
			int courseIndex = c.getColumnIndex("Course");
			int classroomIndex = c.getColumnIndex("Classroom");

			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();

					// Add child items to list
					map.put("Session", c.getString(sessionIndex) + "");
					map.put("CourseName", c.getString(courseIndex));
					map.put("Classroom", c.getString(classroomIndex) + "");

					TmpArray.add(map);
					Log.i("Retrieve:", "||" + c.getString(sessionIndex) + "|"
							+ c.getString(courseIndex) + "|" + c.getString(classroomIndex));
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}

		return TmpArray;
	}

	/**
	 * Returns true when the table is missing, when no rows exist for the date, or when every row's
	 * Absent reads "0". Returns false at the first row with any other value, and closes the cursor
	 * before that early return.
	 */
	public boolean hasNoAbsences(String dateStr) {
		SQLiteDatabase db = null;
		if (tableExists()) {
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "CName", "Date",
					"Time", "Present", "Absent" }, "Date=? ",
					new String[] { dateStr }, null, null, "Time");

			int absentIndex = c.getColumnIndex("Absent");

			if (c.moveToFirst()) {
				do {

					// Absent is an integer column, and getString gives its decimal text, which is
					// why the comparison is against "0".
					String absentString = c.getString(absentIndex).trim();

					if (!absentString.equalsIgnoreCase("0")) {
						c.close();
						return false;
					}

				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}
		return true;
	}

	/**
	 * Sums Absent over the rows for the date: for example, rows with 0, 1 and 2 give 3. Values
	 * that can't be parsed are reported to the tracker and skipped.
	 */
	public int countAbsentOnDate(String dateStr) {
		SQLiteDatabase db = null;
		int absentCount = 0;
		if (tableExists()) {
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "CName", "Date",
					"Time", "Present", "Absent" }, "Date=? ",
					new String[] { dateStr }, null, null, "Time");

			int absentIndex = c.getColumnIndex("Absent");

			if (c.moveToFirst()) {
				do {

					String absentString = c.getString(absentIndex).trim();

					if (!absentString.equalsIgnoreCase("0")) {

						try {
							absentCount += Integer.parseInt(absentString);
						} catch (Exception e) {
							EasyTracker.getTracker().trackException(
									"VaultWindow:Attendance_countAbsent:"
											+ e.getMessage(), false);
						}

					}

				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}
		return absentCount;
	}

	/**
	 * Same summing as countAbsentOnDate, applied to Present.
	 */
	public int countPresentOnDate(String dateStr) {
		SQLiteDatabase db = null;
		int presentCount = 0;
		if (tableExists()) {
			db = dbHelper.getReadableDatabase();
			Cursor c = db.query(tableName, new String[] { "CName", "Date",
					"Time", "Present", "Absent" }, "Date=? ",
					new String[] { dateStr }, null, null, "Time");

			int aindex = c.getColumnIndex("Present");

			if (c.moveToFirst()) {
				do {

					String presentString = c.getString(aindex).trim();

					if (!presentString.equalsIgnoreCase("0")) {

						try {
							presentCount += Integer.parseInt(presentString);
						} catch (Exception e) {
							EasyTracker.getTracker().trackException(
									"VaultWindow:Attendance_countPresent:"
											+ e.getMessage(), false);
						}

					}

				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

		}
		return presentCount;
	}

	/**
	 * Inserts one row without checking that the table exists. The password and UserGenNo are
	 * masked with asterisks in the log line.
	 */
	public void insertUserPass(String usr, String pas, String las, String act,
			String gen, String sem, String tat, String tcon, String thr) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("Username", usr);
		cv.put("Password", pas);
		cv.put("LastUpdated", las);
		cv.put("ActualName", act);
		cv.put("UserGenNo", gen);
		cv.put("TAttended", tat);
		cv.put("TConducted", tcon);
		cv.put("Semester", sem);
		cv.put("ThresholdPercent", thr);

		Log.i("StoreUserPass:", "|" + usr + "|" + "*****" + "|" + las + "|"
				+ act + "|" + "******" + "|" + tat + "|" + tcon + "|" + thr
				+ "|");

		db.insert(tableName, "", cv);
	}

	/**
	 * Code and CName are stored collapsed and trimmed, so getCourseField and countRecordsForCourse
	 * must be given the same normalized name.
	 */
	public void insertCourse(String code, String cname, int att, int con) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("Code", code.replaceAll("\\s+", " ").trim());
		cv.put("CName", cname.replaceAll("\\s+", " ").trim());
		cv.put("Attended", att);
		cv.put("Conducted", con);

		Log.i("StoreAllCourses:", "|" + code + "|" + cname + "|" + att + "|"
				+ con);

		db.insert(tableName, "", cv);
	}

	public void insertTeacher(String name, String cabin) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("TName", name.replaceAll("\\s+", " ").trim());
		cv.put("Cabin", cabin.replaceAll("\\s+", " ").trim());

		Log.i("StoreTheTeachers:", "|" + name + "|" + cabin);

		db.insert(tableName, "", cv);
	}

	public void insertCourseTeacher(String cname, String tname, String cshort) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("CName", cname.replaceAll("\\s+", " ").trim());
		cv.put("CourseShortName", cshort.replaceAll("\\s+", " ").trim());
		// TName is collapsed but not trimmed, unlike the other fields; getCourseTeacherField trims
		// it when reading.
		cv.put("TName", tname.replaceAll("\\s+", " "));

		Log.i("StoreTheTeachers:", "|" + cname + "|" + cshort + "|" + tname);

		db.insert(tableName, "", cv);
	}

	/**
	 * Date is stored trimmed, and the date lookups match it exactly, so callers must pass the same
	 * date text.
	 */
	public void insertAttendanceLog(String cname, String date, String time,
			int present, int absent) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("CName", cname.replaceAll("\\s+", " ").trim());
		cv.put("Date", date.replaceAll("\\s+", " ").trim());
		cv.put("Time", time.replaceAll("\\s+", " ").trim());
		cv.put("Present", present);
		cv.put("Absent", absent);

		Log.i("StoreAttendanceLogs:", "|" + cname + "|" + date + "|" + time
				+ "|" + present + "|" + absent);

		db.insert(tableName, "", cv);
	}

	public void insertTimetableEntry(String day, String time, String room,
			String cname) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Day is upper-cased, so getTimetableByDay matches it whatever case the caller uses.
		cv.put("Day", day.toUpperCase().replaceAll("\\s+", " ").trim());
		cv.put("Course", cname.replaceAll("\\s+", " ").trim());
		cv.put("Session", time.replaceAll("\\s+", " ").trim());
		cv.put("Classroom", room.replaceAll("\\s+", " ").trim());

		Log.i("StoreTimeTable:", "|" + day + "|" + time + "|" + cname + "|"
				+ room);

		db.insert(tableName, "", cv);
	}

	/**
	 * Within one transaction, each live table is dropped and its _TEMP copy is renamed into its
	 * place. If any statement throws, for example because a _TEMP table is missing,
	 * setTransactionSuccessful is skipped and endTransaction rolls everything back, leaving the
	 * live tables as they were. After a successful swap, the renamed _TEMP tables no longer exist
	 * and must be created again before the next write to them. For any verCode other than 2, 7 or
	 * 1, CourseTeachers and TimeTable keep their live data.
	 */
	public synchronized void swapTempTables(int verCode) {

		Log.i("Swapper:", "ENTER");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// course-teacher and timetable tables are only swapped for these codes
			if (verCode == 2 || verCode == 7 || verCode == 1) {
				db.execSQL("DROP TABLE IF EXISTS CourseTeachers");
				db.execSQL("ALTER TABLE CourseTeachers_TEMP RENAME TO CourseTeachers");
				db.execSQL("DROP TABLE IF EXISTS TimeTable");
				db.execSQL("ALTER TABLE TimeTable_TEMP RENAME TO TimeTable");
			}
			db.execSQL("DROP TABLE IF EXISTS AllCourses");
			db.execSQL("ALTER TABLE AllCourses_TEMP RENAME TO AllCourses");
			db.execSQL("DROP TABLE IF EXISTS AttendanceLogs");
			db.execSQL("ALTER TABLE AttendanceLogs_TEMP RENAME TO AttendanceLogs");
			db.execSQL("DROP TABLE IF EXISTS UserPass");
			db.execSQL("ALTER TABLE UserPass_TEMP RENAME TO UserPass");
			db.setTransactionSuccessful();
			Log.i("Swapper:", "COMPLETE");
		} finally {
			db.endTransaction();
		}
	}
}
