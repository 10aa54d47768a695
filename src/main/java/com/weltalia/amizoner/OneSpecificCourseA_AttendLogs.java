/*
 * Lists one course's attendance log entries as the Attendance tab inside OneSpecificCourseA.
 * onCreate takes the course, credentials and origin code from the tab's intent, reads that
 * course's rows from the AttendanceLogs table and binds them to list rows. Pressing back, or any
 * setup failure, opens the screen that matches the origin code and finishes the parent tab
 * activity.
 */
package com.weltalia.amizoner;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.database.AttendanceDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class OneSpecificCourseA_AttendLogs extends ListActivity{

    Context parentContext;
    Context activity;
    String username;
    String password;
    String courseName;
    int lastClass;
    String date, day;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clickcourse_logs);

        activity = OneSpecificCourseA_AttendLogs.this;
        // The hosting tab activity, taken from its static field; back handling finishes it to
        // leave the whole course screen.
        parentContext = OneSpecificCourseA.currentContext;

        try {
            final Bundle extras = getIntent().getExtras();
            courseName = extras.getString("CourseName");
            username = extras.getString("username");
            password = extras.getString("password");
            lastClass = extras.getInt("LastClass");
            // Date and day stay null unless the origin code is 2 or 3, the only cases in which
            // back navigation sends them.
            if (lastClass == 2) {
                date = extras.getString("Date");
            }
            if (lastClass == 3) {
                day = extras.getString("Day");
            }

            final AttendanceDatabase dbObject = new AttendanceDatabase(activity,
                    "AttendanceLogs");
            final ArrayList<HashMap<String, String>> logs = dbObject
                    .getAttendanceLogs(courseName);
            dbObject.close2();

            // Each log map's Date, Period, Present and Absent values fill the view at the same
            // position in the id array of each onelogcourse row.
            final SimpleAdapter adapter = new SimpleAdapter(this, logs,
                    R.layout.onelogcourse, new String[] {
                    "Date", "Period", "Present", "Absent"
                    }, new int[] {
                    R.id.Date, R.id.Period, R.id.Present,
                    R.id.Absent
                    });
            final ListView theList = getListView();
            theList.setTextFilterEnabled(true);
            setListAdapter(adapter);

        } catch (final Exception e) {
            Toast.makeText(activity, "Something's gone wrong. Informed Developer!", Toast.LENGTH_SHORT).show();
            EasyTracker.getTracker().trackEvent(
                    "00ErrorHandling",
                    "SpecificCourse:AttendLogs" + e.toString(),
                    String.valueOf(username), null);
            // Failure leaves through the back path; if lastClass was never read, it is 0 and the
            // user goes to HomeA.
            onBackPressed();
        }

    }

    @Override
    public void onBackPressed() {
        // HomeA is the fallback for any code other than 1, 2 or 3; otherwise the intent is built
        // on the parent context and carries Date for code 2 or Day for code 3.
        Intent i = new Intent(activity, HomeA.class);
        if(lastClass == 1) {
            i = new Intent(parentContext, MyCoursesA.class);
        } else if(lastClass == 2) {
            i = new Intent(parentContext, AttendanceLogsA.class);
            i.putExtra("Date", date);
        } else if(lastClass == 3) {
            i = new Intent(parentContext, TimeTableA.class);
            i.putExtra("Day", day);
        }
        startActivity(i);
        ((Activity) parentContext).finish();
        this.overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
