/*
 * Defines the on-device SQLite schema: a live copy and a _TEMP copy of five tables, plus one
 * AllTeachers table. createTables is static so AttendanceDatabase can create either set on demand.
 * onCreate builds both sets, and onUpgrade simply reruns it, relying on "if not exists" so that
 * existing tables and their rows, including their old columns, are kept across a version change.
 */
package com.weltalia.amizoner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Overwritten by each new helper, and not read anywhere in this class.
	 */
	static Context appContext;

	public DatabaseHelper(Context context) {
		// Raising the version number makes SQLiteOpenHelper call onUpgrade the next time the
		// database is opened.
		super(context, "DiamondDatabase", null, 17);
		appContext = context;
	}

	public static void createTables(SQLiteDatabase db, boolean _isTemp) {
		// The live suffix is a single space, which SQL treats as whitespace, so "UserPass "
		// creates the table named UserPass.
		String temp = _isTemp ? "_TEMP" : " ";

		db.execSQL("create table if not exists UserPass" + temp
				+ " ( _id integer primary key autoincrement, "
				+ "Username text not null, Password text not null, "
				+ "LastUpdated text not null, ActualName text not null, "
				+ "UserGenNo text not null, Semester text not null, "
				+ "TAttended text null, TConducted text null, "
				+ "ThresholdPercent text null )");

		db.execSQL("create table if not exists AllCourses" + temp
				+ " ( _id integer primary key autoincrement, "
				+ "Code text not null, CName text not null,"
				+ " Attended integer not null, Conducted integer not null )");

		db.execSQL("create table if not exists CourseTeachers" + temp
				+ " ( _id integer primary key autoincrement, "
				+ "CName text not null, CourseShortName text not null,"
				+ " TName text not null )");

		db.execSQL("create table if not exists AttendanceLogs" + temp
				+ " ( _id integer primary key autoincrement, "
				+ "CName text not null, Date text not null,"
				+ " Time text not null, Present integer not null, Absent integer not null )");

		db.execSQL("create table if not exists TimeTable" + temp
				+ " ( _id integer primary key autoincrement, "
				+ "Day text not null, Session text not null,"
				+ " Classroom text not null, Course text not null )");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// CREATE THE TABLES
		createTables(db, false);
		createTables(db, true);
		// AllTeachers has no _TEMP copy and is not touched by swapTempTables.
		db.execSQL("create table if not exists AllTeachers"
				+ " ( _id integer primary key autoincrement, "
				+ "TName text not null, Cabin text null )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// tables are created with "if not exists", so existing data is kept
		onCreate(db);
	}

}
