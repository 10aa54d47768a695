/*
 * Shows one course's attendance summary and hosts two tabs for it. onCreate reads the stored login
 * and threshold from the UserPass table and the course's attended and conducted counts from
 * AllCourses. It then fills the header views, colours the percentage against the threshold, and
 * builds an Overview tab and an Attendance tab, passing each the course, credentials and the
 * lastClass origin code with its Date or Day. The static currentContext set here is what the
 * Attendance child and the sync task receive as this screen. onPause and onResume record this
 * screen and its extras in shared preferences, and the options menu offers a colour legend, a sync
 * and a return home.
 */
package com.weltalia.amizoner;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.DebugFlags;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.SyncTask;

/**
 * Extends TabActivity so each tab's content is a separate child activity started from an Intent;
 * the fields below hold the extras those children and the saved preferences need.
 */
public class OneSpecificCourseA extends TabActivity {
    /**
     * Origin code from the launching screen: 1, 2 or 3, each matched by the Attendance child's
     * back handling to the screen it returns to; 2 carries a Date and 3 a Day. Bundle.getInt gives
     * 0 when the extra is absent.
     */
    int lastClass = 0;
    /**
     * Placeholders until onCreate reads the UserPass table; if setup fails before that, the error
     * event reports these values.
     */
    String username = "not-set";
    String password = "not-set";
    String courseName, teacherName;
    /**
     * Stay empty unless lastClass is 2 (date) or 3 (day), in which case they take the matching
     * extra.
     */
    String date = "";
    String day = "";
    AttendanceCalc calculator;
    public static String activeCourse = null;
    /**
     * Static handle to the most recently created instance, set in onCreate; the Attendance child
     * reads it as its parent and finishes it, and the sync menu item hands it to SyncTask.
     */
    public static Context currentContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clickcourse2);

        try {
            // Ad loading has its own try block, so a failure there only prints a trace and does
            // not abort the course setup below.
            AdManager.loadAdView(OneSpecificCourseA.this);
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        }

        // This class provides calculation utilities
        calculator = new AttendanceCalc();

        currentContext = this;

        try { // Read values from UserPass table
            // All setup shares one try block, so a missing extras bundle or text that is not a
            // number lands in the catch below, which reports and closes the screen.
            final AttendanceDatabase userPassDb = new AttendanceDatabase(
                    currentContext, "UserPass");
            username = userPassDb.getValue("Username");
            password = userPassDb.getValue("Password");
            final String thresholdS = userPassDb
                    .getValue("ThresholdPercent");
            // The database is closed before parsing, so it is released even when the threshold
            // text fails to parse.
            userPassDb.close2();
            final double threshold = Double.parseDouble(thresholdS);

            // Read values from the PREVIOUS Activity
            Bundle extras = getIntent().getExtras();
            courseName = extras.getString("CourseName"); // Fetch name of course
            lastClass = extras.getInt("LastClass");
            // Only the extra matching the origin is read; the other of date and day keeps its
            // empty default.
            if (lastClass == 2) {
                date = extras.getString("Date");
            }
            if (lastClass == 3) {
                day = extras.getString("Day");
            }

            // Read values of course from AllCourses database
            final AttendanceDatabase coursesDb = new AttendanceDatabase(
                    currentContext, "AllCourses");
            final String attendedS = coursesDb.getCourseField(
                    courseName, "Attended");
            final String conductedS = coursesDb.getCourseField(
                    courseName, "Conducted");
            coursesDb.close2();
            // Counts are stored as text and parsed here; text that is not a number makes
            // parseDouble throw and sends control to the catch block.
            final double attended = Double.parseDouble(attendedS);
            final double conducted = Double.parseDouble(conductedS);
            // The percentage is computed, formatted to text by the calculator, then parsed back,
            // so the displayed value and the threshold comparison below use the same formatted
            // number.
            final double percentage = Double.parseDouble(calculator
                    .formatPercentage(calculator.calculatePercentage(attended, conducted)));

            // Start displaying values to user
            final TextView crsNameT = findViewById(R.id.Course);
            final TextView attendT = findViewById(R.id.Attend);
            final TextView conductT = findViewById(R.id.Conduct);
            final TextView percentT = findViewById(R.id.Percent);
            final LinearLayout background = findViewById(R.id.llayout);
            // Makes the layout's bitmap background repeat across the view.
            repeatBackground(background);

            crsNameT.setText(courseName);
            // Cast to int for display, so a stored 17.0 shows as 17.
            attendT.setText((int) attended + "");
            conductT.setText((int) conducted + "");
            percentT.setText(percentage + ""); // Percentage
            // Manage colours
            if (percentage > threshold) {
                // Above the threshold, the classesCanMiss result chooses the colour: zero gives
                // #DD7500 and any other count #347235; at or below the threshold #C11B17 is used.
                // For example, with threshold 75 and 80 percent, a count of 0 gives #DD7500 and 2
                // gives #347235.
                final int bunkCredit = calculator.classesCanMiss(attended, conducted,
                        threshold);
                if (bunkCredit == 0) {
                    percentT.setTextColor(Color
                            .parseColor("#DD7500"));
                } else {
                    percentT.setTextColor(Color
                            .parseColor("#347235"));
                }
            } else if (percentage <= threshold) {
                percentT.setTextColor(Color.parseColor("#C11B17"));
            }

            final TabHost tabHost = getTabHost();
            TabHost.TabSpec spec;
            Intent intent;

            // Text view to create the tab label dynamically
            final TextView overviewLabel = new TextView(OneSpecificCourseA.this);
            // Tab indicators are custom TextViews with the bg_tab background instead of a plain
            // label; the Attendance tab builds its label with the same settings.
            overviewLabel.setPadding(8, 15, 8, 15);
            overviewLabel.setTextColor(Color.parseColor("#808080"));
            overviewLabel.setTextSize(16);
            overviewLabel.setTypeface(null, Typeface.BOLD);
            overviewLabel.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            overviewLabel.setBackgroundResource(R.drawable.bg_tab);

            // TAB -1
            // Add Overview as Tab No 1
            intent = new Intent().setClass(OneSpecificCourseA.this,
                    OneSpecificCourseA_Overview.class);
            // The Overview child receives the parsed counts as doubles, together with the
            // credentials and course name.
            intent.putExtra("username", username); // Send Username
            intent.putExtra("password", password);
            intent.putExtra("CourseName", courseName);
            intent.putExtra("Attended", attended);
            intent.putExtra("Conducted", conducted);
            intent.putExtra("LastClass", lastClass);
            // The origin's Date or Day is forwarded only for codes 2 and 3, matching what the
            // Attendance child reads back for its return navigation.
            if (lastClass != 1) {
                if (lastClass == 2) {
                    intent.putExtra("Date", date);
                } else if (lastClass == 3) {
                    intent.putExtra("Day", day);
                }
            }
            overviewLabel.setText("Overview");
            spec = tabHost
                    .newTabSpec("Overview")
                    .setIndicator(overviewLabel)
                    .setContent(intent);

            // TAB -2
            // Add AttLogs as Tab No 2
            intent = new Intent().setClass(OneSpecificCourseA.this,
                    OneSpecificCourseA_AttendLogs.class);
            // The Attendance child gets the same extras except the counts; it loads its rows from
            // the AttendanceLogs table itself.
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("CourseName", courseName);
            intent.putExtra("LastClass", lastClass);
            if (lastClass != 1) {
                if (lastClass == 2) {
                    intent.putExtra("Date", date);
                } else if (lastClass == 3) {
                    intent.putExtra("Day", day);
                }
            }

            final TextView attendanceLabel = new TextView(OneSpecificCourseA.this);
            attendanceLabel.setPadding(8, 15, 8, 15);
            attendanceLabel.setTextColor(Color.parseColor("#808080"));
            attendanceLabel.setTextSize(16);
            attendanceLabel.setTypeface(null, Typeface.BOLD);
            attendanceLabel.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            attendanceLabel.setBackgroundResource(R.drawable.bg_tab);
            attendanceLabel.setText("Attendance");
            final TabHost.TabSpec spec2 = tabHost
                    .newTabSpec("Attendance")
                    .setIndicator(attendanceLabel)
                    .setContent(intent);

            // TAB-ADDING
            tabHost.addTab(spec);
            // The order of adding sets the tab indices: Overview is 0 and Attendance is 1.
            tabHost.addTab(spec2);
            tabHost.setCurrentTab(0); // Set default tab to
            // "Overview"
        } catch (final Exception e) {

            // Any failure in setup shows a toast, logs the exception, sends an error event tagged
            // with the username, and finishes the activity rather than leaving a half-filled
            // screen open.
            Toast
                    .makeText(this, "Something's gone wrong. Informed Developer!", Toast.LENGTH_SHORT)
                    .show();
            Log.e("ERROR IN CLICKCOURSE", e.toString());
            EasyTracker.getTracker().trackEvent(
                    "00ErrorHandling",
                    "SpecificCourse:Main" + e.toString(),
                    String.valueOf(username), null);

            finish();
        }
    }

    // To repeat the background image
    public static void repeatBackground(final View repeat) {
        // Only a BitmapDrawable background is changed; any other background, or none, is left as
        // it is.
        final Drawable d = repeat.getBackground();
        if (d != null && d instanceof BitmapDrawable) {
            final BitmapDrawable bd = (BitmapDrawable) d;
            bd.mutate(); // make sure that we aren't sharing state anymore
            // Repeating on both axes fills the view with copies of the bitmap at its own size.
            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    // FOR ACTION/SYNC BAR MENU
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Ids 2, 3 and 4 are the values onOptionsItemSelected switches on; the order argument
        // lists them as legend, sync, home.
        menu.add(Menu.NONE, 2, 1, null).setTitle("Red, Green & Yellow?");
        menu.add(Menu.NONE, 3, 2, null).setTitle("Sync Now");
        menu.add(Menu.NONE, 4, 3, null).setTitle("Return to Home");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i("MENU BUTTON", "ItemSelected");
        switch (item.getItemId()) {
            case 4 :
                // Opens HomeA and finishes this activity, which is one way out, since
                // onBackPressed below does nothing here.
                EasyTracker.getTracker().trackEvent("SpecificCourse", "MenuOption",
                        "ReturnHome", null);
                final Intent i = new Intent(OneSpecificCourseA.this,
                        HomeA.class);
                startActivity(i);
                finish();
                this.overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                break;
            case 3 :
                EasyTracker.getTracker().trackEvent("SpecificCourse", "MenuOption",
                        "Sync", null);

                final NetworkChecker networkChecker = new NetworkChecker(
                        OneSpecificCourseA.this);
                // A result of 1 counts as connected; any other value shows the no-internet toast
                // and starts nothing.
                final int checkInternet = networkChecker
                        .checkConnection();

                if (checkInternet == 1) {
                    // A new SyncTask is created when there is none, or when the last one is
                    // cancelled, finished or still pending, because an AsyncTask instance can be
                    // executed only once; a running task is reused instead.
                    if (SyncTask.instance == null
                            || SyncTask.instance.isCancelled()
                            || SyncTask.instance
                            .getStatus() == AsyncTask.Status.FINISHED
                            || SyncTask.instance
                            .getStatus() == AsyncTask.Status.PENDING) {
                        // The static instance is replaced before execute, so later checks here and
                        // in onResume see the new task.
                        SyncTask.instance = SyncTask.create(
                                OneSpecificCourseA.currentContext, 2);
                        SyncTask.instance.execute();

                        EasyTracker.getTracker().trackEvent("Sync", "Start",
                                "SpecificCourse", null);
                    } else if (SyncTask.instance
                            .getStatus() == AsyncTask.Status.RUNNING) {
                        Toast.makeText(OneSpecificCourseA.this,
                                "Sync Already in Progress",
                                Toast.LENGTH_SHORT).show();
                        // Shows the running task's progress on this screen instead of starting a
                        // second sync.
                        SyncTask.instance.showProgress(
                                OneSpecificCourseA.currentContext,
                                false);

                        EasyTracker.getTracker().trackEvent("Sync", "Resume",
                                "SpecificCourse", null);
                    }
                    Log.i("MENU BUTTON", "GetHTML2 OVER!");
                } else {
                    Toast.makeText(OneSpecificCourseA.this,
                            "NO INTERNET!", Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case 2 :
                EasyTracker.getTracker().trackEvent("SpecificCourse", "MenuOption",
                        "Red, Green & Yellow?", null);

                // Built on the static currentContext to show the clickcolour layout as a legend
                // for the percentage colours; back or a touch outside dismisses it.
                final Dialog colourDialog = new Dialog(currentContext);
                colourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                colourDialog.setContentView(R.layout.clickcolour);
                colourDialog.setCancelable(true);
                colourDialog.setCanceledOnTouchOutside(true);
                colourDialog.show();
                break;
        }
        // Every item, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    // BACK KEY CONSUMPTION
    @Override
    public void onBackPressed() { // Disable back key
        // The back key is ignored in this activity, so Return to Home is the menu's way out.
        return;
    }

    @Override
    protected void onPause() {
        // The debug flag is set false while the screen is paused and true again in onResume.
        DebugFlags.setEnabled(false);
        // PREFERENCE-FRAMEWORK
        final SharedPreferences lastActivity = getSharedPreferences(
                "TheCurrentActivity", Context.MODE_PRIVATE);
        // Records this class name and its extras under TheCurrentActivity, so the stored values
        // describe the course screen last shown; commit writes them synchronously before pausing
        // continues.
        final SharedPreferences.Editor ed = lastActivity.edit();

        ed.putString("lastActivity", this.getClass().getName()); // Remember which activity was called
        ed.putString("CourseName", courseName);
        ed.putInt("LastClass", lastClass);
        ed.putString("Date", date);
        ed.putString("Day", day);
        ed.commit();

        super.onPause();

        EasyTracker.getTracker().trackEvent("SpecificCourse", "Pause", "", null);

        // Applies a fade animation to the transition that goes with pausing.
        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugFlags.setEnabled(true);
        // PREFERENCE-FRAMEWORK
        final SharedPreferences lastActivity = getSharedPreferences(
                "TheCurrentActivity", Context.MODE_PRIVATE);
        // Writes the same keys as onPause, so the record is current both when the screen comes to
        // the front and when it leaves.
        final SharedPreferences.Editor ed = lastActivity.edit();

        ed.putString("lastActivity", this.getClass().getName()); // Remember which activity was called
        ed.putString("CourseName", courseName);
        ed.putInt("LastClass", lastClass);
        ed.putString("Date", date);
        ed.putString("Day", day);
        ed.commit();
        // A sync that is still running and not cancelled is given this activity through
        // setActivityContext.
        if (SyncTask.instance != null
                && SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING
                && !SyncTask.instance.isCancelled()) {
            SyncTask.instance.setActivityContext(this);
        }

        EasyTracker.getTracker().trackEvent("SpecificCourse", "Resume", "", null);
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);
        // Sends the course name and teacher name as an analytics event each time the screen
        // starts.
        EasyTracker.getTracker().trackEvent("00Courses&Teachers", this.courseName,
                "" + this.teacherName, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
