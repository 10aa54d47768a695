/*
 * Runs one background sync of a student's portal data and stores it on the device, with what it
 * fetches set by an integer sync type chosen at construction. onPreExecute shows a progress
 * dialog, and doInBackground calls runSync. runSync tries the request-based path in performSync
 * and, for types 1, 2 and 4, falls back to scraping the web pages in syncFromHtml when remote
 * config allows it. Both paths report through publishProgress into onProgressUpdate, which turns
 * the percentage and optional item counters into dialog text. The shared success flag is the abort
 * switch: fetchPage, the Cancel button and the auto-sync "nothing changed" check clear it, and
 * later steps test it before going on. onPostExecute then runs handleResult on the UI thread to
 * show messages, post attendance notifications and restart or finish activities.
 */
package com.weltalia.amizoner.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.android.gcm.GCMRegistrar;
import com.weltalia.amizoner.AttendanceLogsA;
import com.weltalia.amizoner.HomeA;
import com.weltalia.amizoner.R;
import com.weltalia.amizoner.Splash;
import com.weltalia.amizoner.WebViewA;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.AttendanceReport;
import com.weltalia.amizoner.attendancedata.DateTextUtils;
import com.weltalia.amizoner.attendancedata.DebugFlags;
import com.weltalia.amizoner.attendancedata.Hashing;
import com.weltalia.amizoner.web.CoursePageParser;
import com.weltalia.amizoner.web.TlsSocketFactory;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.gcm.AutoSyncManager;
import com.weltalia.amizoner.gcm.GcmServerRegistrar;
import com.weltalia.amizoner.gcm.WakeLocker;
import com.parse.ParseConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.a.a.h;
import org.a.a.j;
import org.a.b.d;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Unchecked warnings are silenced for the casts of remote config values to ArrayList<Integer> in
 * loadRemoteConfig.
 */
@SuppressWarnings("unchecked")
public class SyncTask extends AsyncTask<Void, Integer, Void> {
	// Connection Elements
	private HttpClient httpClient;

	// Reusable variables
	private String semesterPageText = "", userGenNo = "";
	/**
	 * Filled from the login response; a value of "0" ends the sync before any course is fetched.
	 */
	private String semester = "";
	private String todayDate = "";
	private String yesterdayDate = "";
	private Context context;
	/**
	 * Number of courses in this run and the divisor of the per-course progress step; the
	 * per-course loops only run when it is positive, so the division is only reached then.
	 */
	private int courseCount = 0;
	/**
	 * Percentage from 0 to 100 shown in the dialog. Phases either add to it or jump to fixed marks
	 * such as 80, 95 and 100. The Cancel button refuses once it reaches 90 for notices and
	 * downloads, or passes 95 for other types.
	 */
	private int progress;
	/**
	 * Per-step increment set by the constructor for each sync type: 5 for attendance-only, 10 for
	 * full, login, auto and faculty/timetable syncs, and 30 for notices and downloads.
	 */
	private int progressStep;
	/**
	 * onPreExecute sets this to the constructing context; handleResult finishes it after a debug
	 * refresh has started the replacement activity.
	 */
	private Context activityContext = null;
	/**
	 * Only the login constructor sets this; handleResult starts it after a successful type 1 sync
	 * and finishes the current activity.
	 */
	private Intent loginIntent;

	// For Toast Messages
	Toast toast;
	/**
	 * Milliseconds that showToast keeps re-showing its toast, once per second.
	 */
	long toastDuration = 5000;

	// UI and Status Variables
	public ProgressDialog progressDialog;
	/**
	 * User-facing result text. handleResult compares it, ignoring case, with the exact success
	 * sentence to decide on notifications and navigation, so that sentence must read the same in
	 * performSync, syncFromHtml, logSyncEvent and handleResult.
	 */
	public String statusMessage = "Sync Failed.";
	private String username, password;
	/**
	 * Totals from this run; handleResult compares them with prevAttended and prevConducted, read
	 * before the run, to count classes missed since the last sync.
	 */
	int totalAttended = 0, totalConducted = 0;
	// The stored totals as they were before this sync stored its own
	int prevAttended = -1, prevConducted = -1;

	/**
	 * Ongoing progress notification posted under id 1; notifyAttendance posts the result under the
	 * same id, so it replaces this one.
	 */
	Notification notification;
	NotificationManager notificationManager;
	Intent launchIntent;
	PendingIntent pendingIntent;

	// Store temporarily
	public h loginPage = null;
	/**
	 * Responses kept between steps so the final AttendanceReport constructors can be built from
	 * all of them at once.
	 */
	public h coursesPage = null;
	public h facultyPage = null;
	/**
	 * Seven slots, filled for date offsets -3 to +3 around the date the login report supplies, in
	 * that order.
	 */
	public h[] timeTablePages = new h[7];
	/**
	 * Indexed by course position, with room for 50 courses; a course with no attended and no total
	 * classes gets null here.
	 */
	public h[] attendancePages = new h[50];
	public String lastResponse = "";

	// Current Version
	private boolean selfDestruct = false;
	/**
	 * Set by loadRemoteConfig when the stored FALL flag is on or this build's version code is in
	 * the blocked list; both sync paths refuse to run while it is set.
	 */
	private boolean syncBlocked = false;
	public boolean sessionValid = false;
	/**
	 * When longer than two characters it is shown as a repeating toast by onProgressUpdate, but
	 * only while progress is below 30; onPreExecute clears it.
	 */
	public String lastAlert = "";
	/**
	 * Reset to "none" in onPreExecute and filled from remote config only when self-destruct is
	 * switched on.
	 */
	public String selfDestructMessage = "none";

	/**
	 * Filled by loadRemoteConfig from version lists. apiOk gates the request path in performSync
	 * and, together with notFoundError, decides whether syncFromHtml runs. htmlSyncAllowed gates
	 * the scrape itself.
	 */
	public boolean apiOk, htmlSyncAllowed;

	/**
	 * Starts true. Once it is false, fetchPage returns null without a request and every later
	 * checkpoint returns. syncFromHtml sets it back to true only after its connectivity check
	 * passes.
	 */
	private boolean success = true;

	// html mode variables
	public String coursesHtml = "";
	public String timeTableHtml = "";
	public String profileHtml = "";
	/**
	 * Indexed by course position in HTML mode, with room for 40 courses; courses with zero
	 * capacity get an empty string instead of a page.
	 */
	public String[] courseDetailsHtml = new String[40];
	/**
	 * Set once syncFromHtml commits to scraping; switches onProgressUpdate to its HTML texts and
	 * changes which toast handleResult shows.
	 */
	public boolean htmlMode = false;
	/**
	 * Set when a request error message contains "status: 404"; lets syncFromHtml run even though
	 * apiOk is true.
	 */
	public boolean notFoundError = false;

	/**
	 * Checked by handleResult only for successful HTML-mode syncs other than type 4. It is false
	 * when the timetable step was skipped, returned false or threw.
	 */
	private boolean timetableSaved;
	/**
	 * Static so the count carries across task objects. At 0 or 1 a failure is only counted and its
	 * type remembered; at 2, a failure of the remembered type shows the website dialog. A run of
	 * three failures of one type therefore prompts the user.
	 */
	static int failedAttempts = 0;
	static int lastFailedType = -1;
	private String thresholdPercent;
	/**
	 * Indexed by syncType for analytics labels; index 6 is an empty placeholder, so types 0 to 8
	 * all map to an entry.
	 */
	final String[] syncTypeNames = { "SelfDestruct", "Login", "Sync-Complete(LoginDetailsKnown)", "NoticeRetrieval",
			"Sync-Partial(Courses&Attendance)", "Sync-Other(Faculty&TimeTable)", "", "AutoSync", "DownloadRetrieval" };

	// Types:
	// 0: Self Destruct Only
	// 1: LoginA
	// 2: Sync All
	// 3: Notices
	// 4: Sync Attendance Only
	// 5: Sync Faculty + TimeTable
	// 7: Auto Sync
	// 8: Sync Downloads
	public int syncType;
	/**
	 * Last task created for any type other than auto-sync; performSync checks its status so an
	 * auto-sync running beside a user sync throws its results away.
	 */
	public static SyncTask instance = null;
	public static SyncTask autoSyncInstance = null;

	/**
	 * Reads stored credentials from the UserPass table for every listed type except 0, and sets
	 * the per-type progress step. Type 0 only marks the task as a self-destruct status check. A
	 * type with no branch here leaves all fields at their defaults, including context.
	 */
	private SyncTask(Context context, int syncType) {
		this.syncType = syncType;
		if (syncType == 0) {
			Log.d("GetHTML:", "Constructor For SelfDestruct");
			this.context = context;
			selfDestruct = true;
		} else if (syncType == 2 || syncType == 7) {
			// Auto-sync (7) shares the full-sync setup: the same stored credentials and a step of
			// 10.
			Log.d("GetHTML:", "Constructor For Direct Update (ALL)");
			this.context = context;
			AttendanceDatabase temp = new AttendanceDatabase(this.context, "UserPass");
			this.username = temp.getValue("Username");
			this.password = temp.getValue("Password");
			temp.close2();
			progressStep = 10;
			progress = 0;
			success = true;
		} else if (syncType == 3) {
			this.context = context;
			Log.d("GetHTML:", "Constructor For Notices");
			progressStep = 30;
			progress = 0;
			this.success = true;
			AttendanceDatabase temp = new AttendanceDatabase(this.context, "UserPass");
			this.username = temp.getValue("Username");
			this.password = temp.getValue("Password");
			temp.close2();
		} else if (syncType == 8) {
			this.context = context;
			Log.d("GetHTML:", "Constructor For Downloads");
			progressStep = 30;
			progress = 0;
			this.success = true;
			AttendanceDatabase temp = new AttendanceDatabase(this.context, "UserPass");
			this.username = temp.getValue("Username");
			this.password = temp.getValue("Password");
			temp.close2();
		} else if (syncType == 4) {
			Log.d("GetHTML:", "Constructor For Direct Update (Courses&Attendance)");
			this.context = context;
			AttendanceDatabase temp = new AttendanceDatabase(this.context, "UserPass");
			this.username = temp.getValue("Username");
			this.password = temp.getValue("Password");
			temp.close2();
			progressStep = 5;
			progress = 0;
			success = true;
		} else if (syncType == 5) {
			Log.d("GetHTML:", "Constructor For Direct Update(Faculty&TImetable)");
			this.context = context;
			AttendanceDatabase temp = new AttendanceDatabase(this.context, "UserPass");
			this.username = temp.getValue("Username");
			this.password = temp.getValue("Password");
			temp.close2();
			progressStep = 10;
			progress = 0;
			success = true;
		}
	}

	/**
	 * First-login constructor: the credentials come from the caller rather than the database, and
	 * loginIntent is kept to open after success.
	 */
	private SyncTask(Context context, String username, String password, Intent loginIntent) {
		Log.d("GetHTML:", "Constructor For LoginA");
		this.username = username;
		this.password = password;
		this.context = context;
		this.loginIntent = loginIntent;
		syncType = 1;
		progressStep = 10;
		progress = 0;
		success = true;
	}

	/**
	 * Replaces the shared instance, so the concurrency check in performSync sees the login task as
	 * the running user sync.
	 */
	public static SyncTask login(Context context, String username, String password, Intent loginIntent) {
		instance = new SyncTask(context, username, password, loginIntent);
		return instance;
	}

	/**
	 * Auto-sync tasks go into their own slot, so a user-started sync can take over instance while
	 * the auto-sync is still tracked.
	 */
	public static SyncTask create(Context context, int getType) {
		if (getType == 7) {
			autoSyncInstance = new SyncTask(context, getType);
			return autoSyncInstance;
		} else {
			instance = new SyncTask(context, getType);
			return instance;
		}
	}

	/**
	 * Builds the progress dialog. Minimize only dismisses the dialog and the task keeps running.
	 * Cancel stops the task unless progress is past the cut-off for its type.
	 */
	public void showProgress(final Context context, boolean firstTime) {
		this.progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setTitle("Syncing with Amizone: ");
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Minimize", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					EasyTracker.getTracker().trackEvent("Sync", "Minimize", "", null);
					progressDialog.dismiss();
				} catch (Exception e) {
					EasyTracker.getTracker().trackException("GetHTML:" + e.getMessage(), false);
				}
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Notices and downloads refuse cancellation from 90% on; other types refuse only
				// above 95%, where the save steps run.
				if (syncType == 3) {
					if (progress >= 90) {
						Toast.makeText(SyncTask.this.context, "After 90%, Sync can not be cancelled.",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(SyncTask.this.context, "Notices retrieval has been cancelled.", Toast.LENGTH_SHORT)
							.show();
				} else if (syncType == 8) {
					if (progress >= 90) {
						Toast.makeText(SyncTask.this.context, "After 90%, Sync can not be cancelled.",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(SyncTask.this.context, "Downloads retrieval has been cancelled.", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (progress > 95) {
						Toast.makeText(SyncTask.this.context, "After 95%, Sync can not be cancelled.",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(SyncTask.this.context, "Sync with Amizone has been cancelled.", Toast.LENGTH_SHORT).show();

				}
				// Clearing success before cancel(true) makes doInBackground stop at its next
				// success check, whether or not the interrupt reaches a blocking call.
				success = false;
				dialog.cancel();
				SyncTask.this.cancel(true);
				if (syncType != 7) {
					cancelNotification();
				}
			}
		});
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setMessage("Validating...");
		// When the dialog is rebuilt for a running task, the current progress is re-published with
		// zero counters, so the bar shows the real position instead of 0.
		if (!firstTime) {
			publishProgress(progress, 0, 0); // won't increase, will leave it at
												// same position.
			progressDialog.setMessage("Resuming Progress");

		}
		// show() can fail when the context's window is gone; the error is ignored and the sync
		// carries on without a visible dialog.
		try {
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Tapping the ongoing notification opens the launcher screen with FromNotification set;
	 * CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new one.
	 */
	public void buildPendingIntent() {
		launchIntent = new Intent(context, Splash.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.putExtra("FromNotification", true);
		pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
	}

	/**
	 * Builds the ongoing notification and its pending intent without posting it; the first
	 * updateNotification call posts it under id 1.
	 */
	public void showStartNotification(Context appContext) {
		// Set the icon, scrolling text and timestamp
		long when = System.currentTimeMillis();
		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_stat_sync, "Starting Sync...", when);
		buildPendingIntent();
		notification.setLatestEventInfo(appContext, "AMIZONER: Sync", "Starting Sync...", pendingIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
	}

	/**
	 * Called from onProgressUpdate for every type except auto-sync; rebuilds the pending intent
	 * and reposts id 1 with the current percentage.
	 */
	public void updateNotification(int Progress) {
		buildPendingIntent();
		String text = "About " + Progress + "% is complete.";
		notification.setLatestEventInfo(context, "AMIZONER: Sync", text, pendingIntent);
		try {
			notificationManager.notify(1, notification); // Drawing it again!
		} catch (Exception e) {
		}
	}

	/**
	 * Errors are ignored, which also covers a task where notificationManager was never set because
	 * showStartNotification was not called.
	 */
	public void cancelNotification() {
		try {
			notificationManager.cancel(1); // Finally burning it!
		} catch (Exception e) {
		}
	}

	/**
	 * Inflates the custom toast layout and starts a timer of toastDuration with one-second ticks.
	 * The timer re-shows the toast on each tick and at the end, but only while the progress dialog
	 * is visible. If the timer cannot start, the toast is shown once.
	 */
	public void showToast(String stringToDisplay) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);

		((TextView) layout.findViewById(R.id.txtvdisplay)).setText(stringToDisplay);
		toast = new Toast(context.getApplicationContext());

		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 20);
		try {
			new CountDownTimer(toastDuration, 1000) {
				public void onTick(long millisUntilFinished) {
					if (progressDialog != null && progressDialog.isShowing()) {
						toast.show();
					}
				}

				public void onFinish() {
					if (progressDialog != null && progressDialog.isShowing()) {
						toast.show();
					}
				}
			}.start();
		} catch (Exception e) {
			toast.show();
		}
	}

	public void setActivityContext(Context activityContext) {
		this.activityContext = activityContext;

	}

	/**
	 * Posts the end-of-sync notification under id 1, replacing the progress notification. Its
	 * title, icon and target date come from today's and yesterday's present and absent counts in
	 * the AttendanceLogs table.
	 */
	void notifyAttendance(boolean absent) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.ic_stat_sync;
		CharSequence tickerText = "Successfully synced with Amizone.";
		long when = System.currentTimeMillis();
		String contentTitle = "AMIZONER";
		String contentText = "Successfully Synced Amizone Data!";

		Intent notificationIntent;

		AttendanceDatabase database = new AttendanceDatabase(context, "AttendanceLogs");
		int presentToday = database.countPresentOnDate(todayDate);
		int presentYesterday = database.countPresentOnDate(yesterdayDate);
		int absentYesterday = database.countAbsentOnDate(yesterdayDate);
		int absentToday = database.countAbsentOnDate(todayDate);
		Log.d("PresentToday", presentToday + "");
		Log.d("AbsentToday", absentToday + "");
		Log.d("AbsentYesterday", absentYesterday + "");
		database.close2();

		// Dates shorter than two characters count as unknown and go into the intent extras as
		// empty strings; the counts above were already taken with the original values.
		if (yesterdayDate.length() < 2) {
			yesterdayDate = "";
		}
		if (todayDate.length() < 2) {
			todayDate = "";
		}
		// When auto-sync detects an absence, the notification opens the home screen instead of a
		// dated log.
		if (syncType == 7 && absent) {
			contentTitle = "AMIZONER: Absent!";
			contentText = "Please sync to see details.";
			icon = R.drawable.ic_stat_cross;
			notificationIntent = new Intent(context, HomeA.class);
		} else if (syncType == 7) {
			// Other auto-sync results show a cross if either day has an absence. They open
			// yesterday's log only when yesterday has presents and today has no entries, and
			// today's log otherwise.
			if (absentToday > 0 || absentYesterday > 0) {
				icon = R.drawable.ic_stat_cross;
			} else {
				icon = R.drawable.ic_stat_tick;
			}

			notificationIntent = new Intent(context, AttendanceLogsA.class);
			if (presentYesterday > 0 && presentToday == 0 && absentToday == 0) {
				notificationIntent.putExtra("Date", yesterdayDate);
				contentTitle = "AMIZONER: AutoSync";
				contentText = "Your Attendance has been updated!";
			} else {
				notificationIntent.putExtra("Date", todayDate);
				contentTitle = "AMIZONER: AutoSync";
				contentText = "Your Attendance has been updated!";
			}
		} else if (absentToday == 0 && presentToday > 0) {
			// For user syncs the checks run in order: all present today, any absence today, an
			// absence yesterday with nothing present today, all present yesterday, then nothing on
			// either day. Example: 0 present and 2 absent today fails the first test and gives
			// "Today: Absent for 2 classes."
			contentTitle = "AMIZONER: Present";
			if (presentToday > 1) {
				contentText = "Today: All Present for " + presentToday + " classes.";
			} else {
				contentText = "Today: All Present for " + presentToday + " class.";
			}
			icon = R.drawable.ic_stat_tick;
			notificationIntent = new Intent(context, AttendanceLogsA.class);
			notificationIntent.putExtra("Date", todayDate);
		} else if (absentToday > 0) {
			contentTitle = "AMIZONER: Absent";
			if (absentToday > 1) {
				contentText = "Today: Absent for " + absentToday + " classes.";
			} else {
				contentText = "Today: Absent for " + absentToday + " class.";
			}
			icon = R.drawable.ic_stat_cross;
			notificationIntent = new Intent(context, AttendanceLogsA.class);
			notificationIntent.putExtra("Date", todayDate);
		} else if (absentYesterday > 0 && presentToday == 0) {
			contentTitle = "AMIZONER: Absent";
			if (absentYesterday > 1) {
				contentText = "Yesterday: Absent for " + absentYesterday + " classes.";
			} else {
				contentText = "Yesterday: Absent for " + absentYesterday + " class.";
			}
			icon = R.drawable.ic_stat_cross;
			notificationIntent = new Intent(context, AttendanceLogsA.class);
			notificationIntent.putExtra("Date", yesterdayDate);
		} else if (presentYesterday > 0 && presentToday == 0) {
			contentTitle = "AMIZONER: Present";
			if (presentYesterday > 1) {
				contentText = "Yesterday: All Present for " + presentYesterday + " classes.";
			} else {
				contentText = "Yesterday: All Present for " + presentYesterday + " class.";
			}
			icon = R.drawable.ic_stat_tick;
			notificationIntent = new Intent(context, AttendanceLogsA.class);
			notificationIntent.putExtra("Date", yesterdayDate);
		} else if (presentYesterday == 0 && presentToday == 0) {
			contentTitle = "AMIZONER";
			contentText = "Successfully Synced Amizone Data!";
			icon = R.drawable.ic_stat_tick;
			notificationIntent = new Intent(context, AttendanceLogsA.class);
			notificationIntent.putExtra("Date", todayDate);
		} else {
			return;
		}
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // Auto clear
		notification.defaults |= Notification.DEFAULT_ALL;

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("FromStatusBar", true);
		notificationIntent.putExtra("ShowAttendancedStatus", true);

		// FLAG_ONE_SHOT makes the tap usable once; FLAG_UPDATE_CURRENT swaps in these extras if a
		// pending intent with request code 0 and a matching intent already exists.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(1, notification);
	}

	/**
	 * Runs on the UI thread after cancel(true) and removes the progress notification, except for
	 * auto-sync, which posts none.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (syncType != 7) {
			cancelNotification();
		}
	}

	/**
	 * Resets per-run state and copies the stored totals into prevAttended and prevConducted before
	 * the sync overwrites them; handleResult needs those earlier values to count new absences.
	 */
	@Override
	public void onPreExecute() {
		Log.d("GetHTML:", "Pre-Execute");
		Log.i("WhoCalled? ", syncType + "");
		httpClient = null;
		semesterPageText = "";
		semester = "";
		lastAlert = "";
		selfDestructMessage = "none";
		todayDate = "";
		yesterdayDate = "";
		setActivityContext(context);
		// A status check (type 0) shows only a toast: no dialog, no notification and no totals
		// snapshot.
		if (syncType == 0) {
			Toast.makeText(context, "Rechecking Application Status...", Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences totals = context.getSharedPreferences("TotalAttendedConducted", Context.MODE_PRIVATE);
			prevAttended = totals.getInt("TotalAttended", -1);
			prevConducted = totals.getInt("TotalConducted", -1);
			EasyTracker.getInstance().setContext(context.getApplicationContext());
			showProgress(context, true);
			// Auto-sync still gets the dialog but not the status-bar progress notification.
			if (syncType != 7) {
				showStartNotification(context.getApplicationContext());
			}
			super.onPreExecute();
		}
	}

	/**
	 * Exceptions from handleResult are printed and swallowed so a UI failure after the sync does
	 * not crash the app.
	 */
	@Override
	protected void onPostExecute(Void result) {
		Log.d("GetHTML:", "Post-Execute");
		try {
			handleResult();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);

	}

	public void handleResult() {
		// Sends queued analytics events and starts a background refresh of the remote config.
		// loadRemoteConfig reads the cached current config, so refreshed values apply to the next
		// sync.
		GAServiceManager.getInstance().dispatch();
		try {
			ParseConfig.getInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (syncType != 7) {
			EasyTracker.getTracker().trackEvent("00SYNC", syncTypeNames[syncType], success + "", null);
			cancelNotification();
		}
		// A successful first login turns on auto-sync, creating the AutoSyncManager on first use.
		if (syncType == 1 && statusMessage.equalsIgnoreCase("Successfully Synced with Amizone!")) {
			try {
				if (AutoSyncManager.instance == null) {
					AutoSyncManager.instance = AutoSyncManager.create(context);
				}
				AutoSyncManager.instance.enable(0);
			} catch (Exception e) {
				EasyTracker.getTracker().trackException("GetHTML:Enable&DisableAutoSync:" + e.getMessage(), false);
				e.printStackTrace();
			}
		}
		// Only login, full and attendance syncs take part in the failure count. Example: two
		// failed full syncs raise failedAttempts to 2, and a third failed full sync shows the
		// dialog. "Nah" sets the count to 1 and forgets the type, so two more failures prompt
		// again.
		if (!success && (syncType == 1 || syncType == 2 || syncType == 4)) {
			if (failedAttempts <= 1) {
				failedAttempts++;
				lastFailedType = syncType;
			} else {
				if (lastFailedType == syncType) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Issues with Sync? :( ");
					builder.setMessage("Would you like to directly login to Amizone.net for now?");
					builder.setCancelable(true).setPositiveButton("Yeah, To Amizone.net!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try {
										Intent intent = new Intent(context, WebViewA.class);
										intent.putExtra("username", username);
										intent.putExtra("password", password);
										intent.putExtra("HaveCredentials", true);
										context.startActivity(intent);
										failedAttempts = 0;
										lastFailedType = -1;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNegativeButton("Nah, I'll Try Again!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							failedAttempts = 1;
							lastFailedType = -1;
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
		// Order matters. A failed status check is reported first. Next, a self-destruct flag sends
		// any other sync type back to the splash screen. A passing status check restarts from the
		// splash screen, and everything else is treated as a normal sync result.
		if (syncType == 0 && !success) {
			Toast.makeText(context, "Network Down. Status Unknown.", Toast.LENGTH_LONG).show();
		} else if (selfDestruct) {
			if (syncType != 0) {
				Intent intent = new Intent(context, Splash.class);
				context.startActivity(intent);
				((Activity) context).finish();
			} else {
				Toast.makeText(context, "This version is still void.", Toast.LENGTH_LONG).show();
			}
		} else if (syncType == 0) {
			Intent intent = new Intent(context, Splash.class);
			Toast.makeText(context, "This version has resumed services.", Toast.LENGTH_LONG).show();
			context.startActivity(intent);
		} else {
			// LastNotifiedAbsent lives in the same preferences file as the stored totals and holds
			// the time of the last absence alert.
			SharedPreferences prefs = context.getSharedPreferences("TotalAttendedConducted", Context.MODE_PRIVATE);
			long lastNotifiedAbsent = prefs.getLong("LastNotifiedAbsent", 0);
			boolean notifyAbsent = false;
			// Both new totals must be non-zero. Missed classes are compared before and after the
			// sync: 36 of 40 attended before and 37 of 42 now gives (42-37)-(40-36) = 1 new
			// absence. With no earlier totals (-1 and -1), every missed class counts as new.
			if (totalConducted != 0 && totalAttended != 0) {
				int missedClasses = (prevConducted - prevAttended);
				int absentStatus = totalConducted - totalAttended - missedClasses;
				if (absentStatus > 0) {
					// At most one absence alert per 12 hours (43,200,000 ms); the first alert
					// compares against the default of 0 and passes.
					final long TwelveHourMillis = 43200000; 
					long currentMillis = Calendar.getInstance().getTimeInMillis();
					if (currentMillis - TwelveHourMillis > lastNotifiedAbsent) {
						System.out.println("Notify Absent! " + (currentMillis - TwelveHourMillis) + ">"+ lastNotifiedAbsent);
						notifyAbsent = true;
						notifyAttendance(true);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("LastNotifiedAbsent", currentMillis);
						editor.commit();
					} else {
						System.out.println("Already Notified Absent! NOT " + (currentMillis - TwelveHourMillis) + ">"+ lastNotifiedAbsent);
					}
				}
			}
			if (notifyAbsent) {
				EasyTracker.getTracker().trackEvent("00SYNC", syncTypeNames[syncType], success + "-AbsentNotified",
						null);
			} else if (syncType == 7) {
				EasyTracker.getTracker().trackEvent("00SYNC", syncTypeNames[syncType], success + "", null);
			}
			// In HTML mode a successful sync shows no status toast; the only message is the
			// warning about a timetable that was not saved.
			if (htmlMode && success) {
				if (htmlMode && success && syncType != 4 && !timetableSaved) {
					Toast.makeText(context, "Could not Sync Timetable. :( Everything else is synced!", Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(context, statusMessage, Toast.LENGTH_LONG).show();
			}
			try {
				// dismiss() can throw when the dialog's window is already gone; the error is only
				// reported to analytics.
				progressDialog.dismiss();
			} catch (Exception e) {
				EasyTracker.getTracker().trackException("GetHTML:" + e.getMessage(), false);
			}
			EasyTracker.getTracker().trackEvent("Sync", "ResultMsg", statusMessage, null);
			// Notices and downloads enter this branch whatever the message, but only login, full,
			// attendance and auto syncs post the attendance notification.
			if (statusMessage.equalsIgnoreCase("Successfully Synced with Amizone!")
					|| (syncType == 3 || syncType == 8)) {
				if (syncType == 1 || syncType == 2 || syncType == 4 || syncType == 7) {
					notifyAttendance(false);
				}
				// After a first login, the screen from loginIntent replaces the login screen with
				// a fade.
				if (syncType == 1) {
					context.startActivity(loginIntent);
					((Activity) context).overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					((Activity) context).finish();
				} else if (DebugFlags.isEnabled()) {
					// With debug flags on, the activity recorded in TheCurrentActivity is reopened
					// with its saved extras; a class name that cannot be loaded falls back to the
					// home screen.
					Intent intent = new Intent(context, HomeA.class);
					SharedPreferences currentActivity = context.getSharedPreferences("TheCurrentActivity", Context.MODE_PRIVATE);
					Class<?> cActivity;
					try {
						cActivity = Class.forName(currentActivity.getString("lastActivity",
								HomeA.class.getName()));
						intent = new Intent(context, cActivity);
					} catch (ClassNotFoundException e) {
						intent = new Intent(context, HomeA.class);
					}
					try {
						intent.putExtra("Date", currentActivity.getString("Date", ""))
								.putExtra("Day", currentActivity.getString("Day", ""))
								.putExtra("CourseName", currentActivity.getString("CourseName", ""))
								.putExtra("LastClass", currentActivity.getInt("LastClass", 0))
								.putExtra("lastActivity", currentActivity.getString("lastActivity", ""));
						Log.d("GetHTML: REFRESH:", ((Activity) context).getClass().toString());
						context.startActivity(intent);
						((Activity) context).overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
						if (activityContext != null) {
							((Activity) activityContext).finish();
						}
						Log.d("GetHTML: KILL:", ((Activity) activityContext).getClass().toString());
					} catch (Exception e) {
						EasyTracker.getTracker().trackException("GetHTML:" + e.getMessage(), false);
					}
				}
			} else if (statusMessage.equalsIgnoreCase("Successfully Synced with Amizone!") && syncType != 3) {
			}
		}
	}

	@Override
	protected Void doInBackground(Void... voids) {
		return runSync(voids);

	}

	/**
	 * extra[0] is the percentage; extra[1] and extra[2], when present, are the current item and
	 * the total. Example: publishProgress(40, 3, 8) during a full sync shows "Updating Course:
	 * (3/8)".
	 */
	@Override
	protected void onProgressUpdate(Integer... extra) {
		Log.d("GetHTML:", "Progress Update: " + extra[0]);
		if (syncType != 7) {
			updateNotification(extra[0]);
		}
		// Cancellation is noticed here on the UI thread as well, so success is cleared even if the
		// worker has not yet reached a check.
		if (isCancelled()) {
			Log.d("GetHTML: ProgressUpdate: ", "Sync: Cancelled. ");
			success = false;
			if (syncType != 7) {
				cancelNotification();
			}
			EasyTracker.getTracker().trackEvent("Sync", "Cancelled?", "", null);
		}
		// Alert toasts are shown only during the early phases, before login and course fetching
		// reach 30%.
		if (lastAlert.length() > 2 && extra[0] < 30) {
			// Don't allow alerts after 30%
			showToast(lastAlert);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(extra[0]);
			if (htmlMode) {
				if (extra[0] >= 95) {
					progressDialog.setMessage("Finishing Touches...");
				} else if (extra[0] >= 60) {
					try {
						// A call with only a percentage has no extra[1], so the index error is
						// caught and the generic text is shown instead.
						if (extra[1] == null || extra[1] == 0) {
							progressDialog.setMessage("Updating Course Info...");
						} else {
							progressDialog.setMessage("Updating Course: (" + extra[1] + "/" + extra[2] + ")");
						}
					} catch (Exception e) {
						progressDialog.setMessage("Updating Course Info...");
					}
				} else if (extra[0] >= 40) {
					progressDialog.setMessage("Updating Teacher Info...");
				} else if (extra[0] >= 30) {
					progressDialog.setMessage("Logging In...");
				} else if (extra[0] >= 20) {
					progressDialog.setMessage("Establishing Connection...");
				} else {
					progressDialog.setMessage("Restarting Sync...");
				}
			} else {
				// Notices and downloads have three stages: validating below 40, retrieving up to
				// 80, finishing from 80.
				if (syncType == 3 || syncType == 8) {
					String type = "Notices";
					if (syncType == 8) {
						type = "Downloads";
					}
					if (extra[0] >= 80) {
						progressDialog.setMessage("Finishing Touches...");
					} else if (extra[0] >= 40) {
						progressDialog.setMessage("Retrieving " + type + "...");
					} else {
						progressDialog.setMessage("Validating...");
					}
				}
				// Auto-sync (7) matches none of these blocks, so outside HTML mode its dialog
				// keeps whatever message it already shows.
				if (syncType == 2 || syncType == 1) {
					if (extra[0] >= 95) {
						progressDialog.setMessage("Finishing Touches...");
					} else if (extra[0] >= 82) {
						// Timetable phase of full and login syncs: extra[1] is the day number 1 to
						// 7 passed by performSync.
						progressDialog.setMessage("Updating Time Table: (" + extra[1] + "/7)");
					} else if (extra[0] >= 80) {
						progressDialog.setMessage("Updating Faculty...");
					} else if (extra[0] > 30) {
						progressDialog.setMessage("Updating Course: (" + extra[1] + "/" + extra[2] + ")");
					} else if (extra[0] == 30) {
						progressDialog.setMessage("Updating Course Info...");
					} else if (extra[0] == 20) {
						progressDialog.setMessage("Logging in...");
					} else if (extra[0] == 10) {
						progressDialog.setMessage("Validating...");
					} else {
						progressDialog.setMessage("Establising Connection...");
					}
				}
				if (syncType == 4) {
					if (extra[0] >= 95) {
						progressDialog.setMessage("Finishing Touches...");
					} else if (extra[0] > 30) {
						progressDialog.setMessage("Updating Attendance (" + extra[1] + "/" + extra[2] + ")");
					} else if (extra[0] == 30) {
						progressDialog.setMessage("Updating Course Info... ");
					} else if (extra[0] == 20) {
						progressDialog.setMessage("Logging in...");
					} else if (extra[0] == 10) {
						progressDialog.setMessage("Validating...");
					} else {
						progressDialog.setMessage("Establising Connection...");
					}
				}
				if (syncType == 5) {
					if (extra[0] >= 95) {
						progressDialog.setMessage("Finishing Touches...");
					} else if (extra[0] >= 30) {
						// Type 5 works out the day from the percentage. Faculty brings it to 25
						// and each day adds 10, so day 1 publishes 35 and shows (35-20)/10 = 1,
						// and day 6 shows (85-20)/10 = 6. Day 7 reaches 95 and shows the finishing
						// text.
						progressDialog.setMessage("Updating Time Table: (" + (extra[0] - 20) / 10 + "/7)");
					} else if (extra[0] > 20) {
						progressDialog.setMessage("Updating Faculty...");
					} else if (extra[0] == 20) {
						progressDialog.setMessage("Logging in...");
					} else if (extra[0] == 10) {
						progressDialog.setMessage("Validating...");
					} else {
						progressDialog.setMessage("Establising Connection...");
					}
				}
				super.onProgressUpdate();
			}
		}
	}

	/**
	 * Holds a wake lock for the whole run and releases it in finally, even when the sync throws.
	 */
	protected Void runSync(Void... voids) {
		Log.d("GetHTML:", "doInBackground: Enter");
		try {
			try {
				WakeLocker.acquire(context.getApplicationContext());
			} catch (Exception e) {
				EasyTracker.getTracker().trackException("GetHTML:WakeLocker:Acquire" + e.getMessage(), false);
			}
			// The HTML fallback is tried only for login, full and attendance syncs; for other
			// types a false result from performSync stands with the message it left.
			if (!performSync()) {
				if (syncType == 1 || syncType == 2 || syncType == 4) {
					if (syncFromHtml()) {
						statusMessage = "Successfully Synced with Amizone!";
					} else {
						success = false;
						// A failure message already set by a failing step is kept unless it is
						// shorter than five characters.
						if (statusMessage == null || statusMessage.length() < 5) {
							statusMessage = "Sync Failed. Try Again Later?";
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			statusMessage = "Sync Failed. Try Again Later?";
			EasyTracker.getTracker().trackException("GetHTML:" + e.getMessage(), false);
			EasyTracker.getTracker().trackEvent("00ErrorHandling", "GetHTML:" + e.toString(), username,
					null);
			Log.e("doInBackground: Exception", e.toString());
		} finally {
			// The progress notification is removed here on the worker thread, whatever the
			// outcome, before handleResult runs.
			if (syncType != 7) {
				cancelNotification();
			}
			try {
				WakeLocker.release();
			} catch (Exception e2) {
				EasyTracker.getTracker().trackException("GetHTML:WakeLocker:Release" + e2.getMessage(), false);
			}
		}
		return null;
	}

	/**
	 * Request-based path. It loads remote config, logs in, fetches the pages this sync type needs,
	 * and hands them to AttendanceReport to save. logSyncEvent then swaps the saved tables into
	 * place. Returns true only when the fetches, the saves and the swap all succeed; false sends
	 * types 1, 2 and 4 to syncFromHtml.
	 */
	public boolean performSync() throws Exception {
		htmlMode = false;
		notFoundError = false;
		// Connection settings for httpClient: 5 s connect and 10 s read timeouts, HTTP/1.1, UTF-8
		// and a desktop browser user agent.
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.conn-manager.max-total", 30);
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
		params.setParameter("http.protocol.cookie-policy", "rfc2965");
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(params,
				"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		httpClient = new DefaultHttpClient(params);
		// A status check only reads the remote config and then falls through to return false;
		// runSync does not fall back for type 0.
		if (syncType == 0) { // Status check only
			loadRemoteConfig();
		} else { // All other calls!
			// First 10%; a task already failed, for example by Cancel before the worker started,
			// stops here.
			progress += 10;
			if (success) {
				publishProgress(progress); // 10%
			} else {
				return false;
			}

			loadRemoteConfig();
			// Nothing is fetched when remote config blocks or retires this build, or disallows the
			// request path; the method then reaches the final return false with success still
			// true.
			if (!selfDestruct && !syncBlocked && success && apiOk) {
				if (!username.equalsIgnoreCase("") && !password.equalsIgnoreCase("")) {
					userGenNo = "";
					// The login response supplies the user number, semester and dates that every
					// later request and both notification dates depend on, so it must come first.
					loginPage = fetchPage("Login", "", true);
					if (success) {
						AttendanceReport attendanceReport = new AttendanceReport(loginPage);
						semesterPageText = attendanceReport.getDisplayName();
						userGenNo = attendanceReport.getUserGenNo();
						semester = attendanceReport.getSemester();
						String gender = attendanceReport.getGender();
						boolean isStudent = attendanceReport.isStudent();
						todayDate = attendanceReport.getTodayDate();
						yesterdayDate = attendanceReport.getYesterdayDate();

						// A user number containing "anyType" marks a rejected login. The message
						// depends on whether this is the first login (type 1) or a sync with
						// stored credentials.
						if (userGenNo.contains("anyType")) {
							if (syncType == 1) {
								statusMessage = "Login Failed. Check your username or password?";
							} else {
								statusMessage = "Login Failed. Try again later?";
							}

							success = false;

						} else if (!isStudent) {
							statusMessage = "Sorry, this app is only for Students.";
							success = false;
						}

						else if (semester.trim().equalsIgnoreCase("0")) {
							// Semester "0" ends the sync with a wait-for-classes message and is
							// tracked as a resolved error case.
							statusMessage = "Sorry, but you'll have to wait till classes begin.";
							EasyTracker.getTracker().trackEvent(
									"00ErrorHandling",
									"Resolved?GetHTML:java.lang.RuntimeException: illegal property: Semester",
									username, null);
							success = false;

						} else {
							progress += 10; // LoginPage retrieved
							publishProgress(progress);
							if (success) {
								// Notices run: 20 after login, plus the step of 30 gives 50, then
								// 80 after the fetch and 100 after saving.
								if (syncType == 3) {
									progress += progressStep; // Notice page
									// retrieved
									if (success) {
										publishProgress(progress);
									} else {
										return false;
									}
									h noticesPage = fetchPage("Notices", "", true);
									progress = 80;

									if (success) {
										publishProgress(progress);
									} else {
										return false;
									}

									SharedPreferences.Editor prefsEditor = context.getSharedPreferences("NoticeBoard",
											Context.MODE_PRIVATE).edit();

									// Each notice is stored under keys made of its index, a space
									// and the field name, such as "0 Message"; COUNT records how
									// many indices were written.
									h items = ((h) ((h) noticesPage.c("NoticesResult")).c("Notice"));
									// Now this thing could have multiple records
									int elements = items.a_();
									prefsEditor.putInt("COUNT", elements);
									// loop thru all records and add int
									int i;
									h element;
									for (i = 0; i < elements; i++) {
										element = (h) items.a_(i);

										int noticeId;
										try {
											// A notice id that is missing or not a number falls
											// back to its 1-based position.
											noticeId = Integer.parseInt(element.c("iNoticeId").toString().trim());
										} catch (Exception e) {
											noticeId = i + 1;
										}
										prefsEditor.putInt(i + " " + "iNoticeId", noticeId);

										prefsEditor.putString(i + " " + "NDate",
												element.c("NDate").toString());
										prefsEditor.putString(i + " " + "New",
												element.c("New").toString());
										prefsEditor.putString(i + " " + "Message",
												element.c("Message").toString());
										// The details text is stored with each of its lines
										// followed by <br>.
										String details = toHtmlLines(element.c("Details").toString()).toString();
										prefsEditor.putString(i + " " + "Details", details);
									}
									prefsEditor.commit();
									if (success) {
										statusMessage = "Successfully retrieved Notices!";
										progress = 100;
										publishProgress(progress);
										return true;
									}
								} else if (syncType == 8) {
									progress += progressStep; // Downloads page
									// retrieved
									if (success) {
										publishProgress(progress);
									} else {
										return false;
									}
									h downloadsPage = fetchPage("Downloads", "", true);
									progress = 80;

									if (success) {
										publishProgress(progress);
									} else {
										return false;
									}

									SharedPreferences.Editor prefsEditor = context.getSharedPreferences("DownloadBoard",
											Context.MODE_PRIVATE).edit();
									h items;

									// If the downloads response lacks the expected nested
									// properties, the run ends with an unavailable message instead
									// of a network error.
									try {
										items = ((h) ((h) downloadsPage.c("DownloadsResult")).c("Downloads"));
									} catch (Exception e) {
										statusMessage = "Downloads are unavailable at this time!";
										success = false;
										return false;
									}
									// Now this thing could have multiple records
									int elements = items.a_();
									int iChildId = 0;
									String sDocTitle = "";
									int iChildIdSet = 0;
									h element;
									// Rows with bHeader 1 start a group: they set the group title
									// and reset iChildId, and are not stored themselves. Other
									// rows get a running index iChildIdSet from 1. Example:
									// header, item, item, header, item stores items 1 to 3 with
									// iChildId 1, 2 and 1.
									for (int i = 0; i < elements; i++) {
										element = (h) items.a_(i);
										System.out.println(element.toString());
										if (Integer.parseInt(element.c("bHeader").toString().trim()) == 1) {
											sDocTitle = element.c("sDocTitle").toString().trim();
											iChildId = 0;
											continue;
										} else {
											iChildId++;
											iChildIdSet++;
										}
										// This key has two spaces between the index and the name,
										// unlike the other keys here, so readers have to build it
										// the same way.
										prefsEditor.putInt(iChildIdSet + "  " + "iChildId", iChildId);
										prefsEditor.putString(iChildIdSet + " " + "DTitle",
												element.c("sDocTitle").toString());
										prefsEditor.putString(iChildIdSet + " " + "DGroup", sDocTitle);
										prefsEditor.putString(iChildIdSet + " " + "DDesc",
												element.c("sDocDesc").toString());
										String url = element.c("sDocFileLinkURL").toString();
										if (url.contains("http://")) {
											url = url.replace("http://", "https://");
										}
										prefsEditor.putString(iChildIdSet + " " + "DURL", url);
									}

									// COUNT is the number of stored items, excluding header rows.
									prefsEditor.putInt("COUNT", iChildIdSet);
									prefsEditor.commit();
									if (success) {

										statusMessage = "Successfully retrieved Downloads!";
										progress = 100;
										publishProgress(progress);
										return true;
									}
								} else if (syncType == 5) {

								} else {
									// Course sync path, taken by login, full, attendance and auto
									// syncs; parseAttendance gives the course count and the totals
									// used for the auto-sync check.
									coursesPage = fetchPage("MyCoursesDetails", "", true);
									courseCount = attendanceReport.parseAttendance(coursesPage);
									totalConducted = attendanceReport.totalClasses;
									totalAttended = attendanceReport.totalAttended;
									progress += 10;
									publishProgress(progress);
									if (!success) {
										return false;
									}
									Log.e("GetHTML-Total-Now", totalAttended + "/" + totalConducted);
									// Auto-sync stops here when both new totals equal the stored
									// ones. It ends with success false and saves nothing.
									if (syncType == 7) {
										int totalAttendedStored = -1;
										int totalConductedStored = -1;
										try {
											SharedPreferences prefs = context.getSharedPreferences(
													"TotalAttendedConducted", Context.MODE_PRIVATE);
											totalAttendedStored = prefs.getInt("TotalAttended", -1);
											totalConductedStored = prefs.getInt("TotalConducted", -1);
										} catch (Exception e) {
											e.printStackTrace();
										}
										Log.e("GetHTML-Total-Stored", totalAttendedStored + "/" + totalConductedStored);
										if (totalAttendedStored == totalAttended && totalConductedStored == totalConducted) {
											Log.i("AutoSyncCheck", "Nothing new to update. Break!");
											success = false;
											return false;
										}
									}
									// The course phase starts from a fixed base, so each course's
									// step is computed from the same span.
									int temp = progress; // save intermediate value

									// Courses added. Now for Attendance Details for each course!
									for (int i = 0; i < courseCount; i++) {
										// Courses with no attended and no total classes are not
										// requested and leave a null slot.
										if (attendanceReport.attendedCounts[i] + attendanceReport.totalCounts[i] != 0) {
											attendancePages[i] = fetchPage("AttendanceDetails",
													attendanceReport.getSessionPlans(coursesPage, i), true);
										} else {
											attendancePages[i] = null;
										}
										if (syncType == 1 || syncType == 2 || syncType == 7) {
											// Full, login and auto syncs spread the span up to 80
											// over the courses, leaving room for faculty and the
											// timetable; attendance-only spreads it up to 96.
											// Example: from 30 with 10 courses, each course adds
											// (80-30)/10 = 5, or (96-30)/10 = 6 for type 4.
											progress += (80 - temp) / courseCount;
										} else {
											progress += (96 - temp) / courseCount;
										}
										publishProgress(progress, i + 1, courseCount);
										// Keep updating.
										if (!success) {
											return false;
										}
									}
								}

								// Faculty and the week's timetable are fetched for every type
								// except attendance-only.
								if (syncType != 4) {
									facultyPage = fetchPage("My_Faculty", "", true);
									if (syncType == 1 || syncType == 2 || syncType == 7) {
										progress = 80;
									} else {
										progress += 5;
									}
									if (!success) {
										return false;
									}
									publishProgress(progress);

									// Seven requests for date offsets -3 to +3, taken from the
									// report's date logic.
									for (int i = 0; i < 7; i++) {
										String dateString = attendanceReport.getDateOffset(i - 3);
										timeTablePages[i] = fetchPage("TimeTable", dateString, true);
										if (!success) {
											return false;
										}
										// Full syncs move from 80 by 2 per day to 94 before the
										// jump to 95; type 5 moves from 25 by 10 per day to 95.
										if (syncType == 1 || syncType == 2 || syncType == 7) {
											progress += 2; // increment 7 times!
										} else {
											progress += 10; // increment 7 times!
										}
										publishProgress(progress, i + 1);
									}
								}
								progress = 95; // 95%
								publishProgress(progress);

								String deviceId = GCMRegistrar.getRegistrationId(context);
								// The GCM registration id is sent to the app's server on every
								// successful fetch except a first login, and only when the device
								// has one.
								if (!deviceId.equals("") && syncType != 1) {
									GcmServerRegistrar.register(context, deviceId, syncType);
								}
								// If this task is the auto-sync and a user sync in instance is
								// running, the auto-sync drops its results here, before anything
								// is saved.
								if (SyncTask.instance != null && SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING
										&& autoSyncInstance != null && this == autoSyncInstance) {
									success = false;
								}
								if (success) {

									try {
										Log.i("WhoCalled: ", syncType + "");
										// Each type saves only what it fetched: attendance-only
										// saves courses and logs, type 5 saves teachers and the
										// timetable, the rest save all four. Each save step
										// publishes progress between 96 and 99.
										if (syncType == 4) {
											attendanceReport = new AttendanceReport(coursesPage, attendancePages,
													semesterPageText, username, password, context);
											progress = 96;
											publishProgress(progress);
											attendanceReport.saveCourses(context);
											totalAttended = attendanceReport.totalAttended;
											totalConducted = attendanceReport.totalClasses;
											progress = 98;
											publishProgress(progress);
											attendanceReport.saveAttendanceLogs(context);
										} else if (syncType == 5) {
											attendanceReport = new AttendanceReport(timeTablePages, facultyPage,
													semesterPageText, username, password, context);
											progress = 96;
											publishProgress(progress);
											attendanceReport.saveCourseTeachers(context);
											progress = 98;
											publishProgress(progress);
											attendanceReport.saveTimeTable(context);
										} else {
											attendanceReport = new AttendanceReport(coursesPage, facultyPage,
													attendancePages, timeTablePages, semesterPageText, username,
													password, context);
											progress = 96;
											publishProgress(progress);
											attendanceReport.saveCourses(context);
											totalAttended = attendanceReport.totalAttended;
											totalConducted = attendanceReport.totalClasses;
											progress = 97;
											publishProgress(progress);
											attendanceReport.saveAttendanceLogs(context);
											progress = 98;
											publishProgress(progress);
											attendanceReport.saveCourseTeachers(context);
											progress = 99;
											publishProgress(progress);
											attendanceReport.saveTimeTable(context);
										}
										// The totals are stored only after the saves, so the next
										// run's prevAttended and prevConducted reflect saved data.
										SharedPreferences prefs = context.getSharedPreferences("TotalAttendedConducted", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("TotalAttended", totalAttended);
										editor.putInt("TotalConducted", totalConducted);
										editor.putLong("LastSync", Calendar.getInstance().getTimeInMillis());
										editor.commit();
										Log.i("GetHTML-AutoSync-Store", totalAttended + "/" + totalConducted);
										AttendanceDatabase database = new AttendanceDatabase(context, "UserPass");
										thresholdPercent = database.getValue("ThresholdPercent");
										// An empty stored threshold becomes "75"; logSyncEvent
										// later parses it as a number for analytics.
										if (thresholdPercent.trim().equals("")) {
											thresholdPercent = "75";
										}
										database.close2();
										// Faculty/timetable syncs do not write the credentials and
										// user details back.
										if(syncType != 5){
											attendanceReport.saveUserPass(context, username, password, userGenNo,
												semester, thresholdPercent);
										}
									} catch (SQLiteException e) {
										// A database error while saving fails the run before the
										// temporary tables are swapped in.
										success = false;
										e.printStackTrace();
										EasyTracker.getTracker().trackException("GH:DDStore:" + e.getMessage(), false);
										Log.e("GetHTML2: DDStore", "Failed!");
										statusMessage = "Sync Failed. Please try again later.";
										return success;
									}

									// The success message and 100% are set inside logSyncEvent,
									// after the table swap, and success may become false there.
									logSyncEvent(gender, attendanceReport == null ? "-DateUnknown-"
											: attendanceReport.refreshTodayStamp());
									return success;

								}
							}
						}
					}
				} else {
					statusMessage = "Login In First!";
					loginPage = null;
				}
			}
		}
		return false;
	}

	/**
	 * Sends the sync analytics events, then swaps the temporary tables into place for this sync
	 * type. Only after a successful swap does statusMessage become the success sentence that
	 * handleResult looks for; a failed swap clears success.
	 */
	public void logSyncEvent(String gender, String todayStamp) {
		// Record Stats
		try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Log.i("Application Version:", pInfo.versionName);
			EasyTracker.getTracker().trackEvent(
					"03-ScoreSync",
					username.toLowerCase() + " | " + gender + " | Sem: " + semester,
					todayStamp + " | v" + pInfo.versionName, (long) Integer.parseInt(thresholdPercent));
		} catch (Exception e) {
			e.printStackTrace();
			EasyTracker.getTracker().trackEvent(
					"03-ScoreSync",
					username.toLowerCase() + " | " + gender + " | Sem: " + semester,
					todayStamp + " | v" + "Unknown", (long) Integer.parseInt(thresholdPercent));
		}
		EasyTracker.getTracker().trackEvent("Z-Amizoner", username.toLowerCase(), userGenNo, null);

		// Swap all tables
		synchronized (context) {
			// Tasks holding the same context object perform their table swaps one at a time.
			try {
				AttendanceDatabase database = new AttendanceDatabase(context);
				database.swapTempTables(syncType);
				progress = 100;
				publishProgress(progress);
				statusMessage = "Successfully Synced with Amizone!";
				database.close2();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
				EasyTracker.getTracker().trackException("GH:Swapper" + e.getMessage(), false);
				Log.e("GetHTML2: SwapTables", "Failed!");
				statusMessage = "Sync Failed. Please try again later.";
			}
		}
	}

	/**
	 * Sends one named request with the fields and key pair for that page, and returns the
	 * response. On any error it returns null after setting success to false and a network-error
	 * message. With loop true, a response whose a_() is 0 is requested up to twice more, and a
	 * courses page still at 0 after that is treated as a network error.
	 */
	public h fetchPage(String pageToReturn, String param, boolean loop) {
		// Once a step has failed, later calls make no request and return null; callers check
		// success before using the result.
		if (!success) {
			return null; // Skip this and return now
		}
		String url = "http://amizone.net/amizone/" + pageToReturn;
		String encodedConstantC = AttendanceCalc.decode(Hashing.encodedConstantC);
		String encodedConstantD = AttendanceCalc.decode(Hashing.encodedConstantD);
		String key1, key2;
		h request = new h("http://amizone.net/amizone", pageToReturn);
		List<String> keyParts = new ArrayList<String>();
		// For each page, key2 comes from Hashing.shuffleAndHash over that page's key parts in the
		// listed order. key1 comes from Hashing.md5Hex of getAppKeyHash() followed by key2. The
		// parts must match the fields sent.
		if (pageToReturn.equalsIgnoreCase("Login")) {
			Log.i("BubbleBath", "Login");
			// This local timestamp shadows the todayDate field and is sent both as De_date and as
			// a key part.
			String todayDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()) + "";
			String appVersion = Hashing.appVersion;
			String deviceOS = android.os.Build.VERSION.RELEASE;
			String deviceModel = android.os.Build.MODEL;
			// The GCM registration id is sent with its first "a" replaced by "l", and that altered
			// value is also a key part.
			String deviceToken = GCMRegistrar.getRegistrationId(context).replaceFirst("a", "l");

			keyParts.add(username);
			keyParts.add(password);
			keyParts.add(deviceToken);
			keyParts.add(deviceModel);
			keyParts.add("Android");
			keyParts.add(deviceOS);
			keyParts.add(appVersion);
			keyParts.add(todayDate);

			// The login key parts are username, password, device token, model, platform, OS
			// release, app version and timestamp.
			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			System.out.println("Key1-Key2=" + key1 + "|" + key2);
			request.b("UserName", username);
			request.b("Password", password);
			request.b("version1", appVersion);
			request.b("Device_OS", deviceOS);
			request.b("Device_type", "Android");
			request.b("Device_Model", deviceModel);
			request.b("DeviceToken", deviceToken);
			request.b("De_date", todayDate);
			request.b("key1", key1);
			request.b("key2", key2);
		} else if (pageToReturn.equalsIgnoreCase("My_Faculty")) { // Add faculty
			Log.i("BubbleBath", "My Faculty");
			keyParts.add(userGenNo);

			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			request.b("UserGenNo", userGenNo);
			request.b("key1", key1);
			request.b("key2", key2);
		} else if (pageToReturn.equalsIgnoreCase("TimeTable")) { // Add Time Table
			Log.i("BubbleBath", "Time Table");
			keyParts.add(userGenNo);
			keyParts.add(param);

			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			request.b("UserGenNo", userGenNo);
			request.b("ClassDate", param);
			request.b("key1", key1);
			request.b("key2", key2);
		} else if (pageToReturn.equalsIgnoreCase("MyCoursesDetails")) { // Course details!
			Log.i("BubbleBath", "My Courses Details");
			keyParts.add(userGenNo);
			keyParts.add(semester);

			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			request.b("UserGenNo", userGenNo);
			request.b("Semester", semester);
			request.b("key1", key1);
			request.b("key2", key2);
		} else if (pageToReturn.equalsIgnoreCase("AttendanceDetails")) { // Attendance Details
			Log.i("BubbleBath", "Attendance Details");
			keyParts.add(userGenNo);
			keyParts.add(param);

			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			request.b("UserGenNo", userGenNo);
			request.b("CourseId", param);
			request.b("key1", key1);
			request.b("key2", key2);
		} else if (pageToReturn.equalsIgnoreCase("Notices")) { // Notices
			Log.i("BubbleBath", "Notices");
			keyParts.add(userGenNo);

			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			request.b("UserGenNo", userGenNo);
			request.b("key1", key1);
			request.b("key2", key2);
		} else if (pageToReturn.equalsIgnoreCase("Downloads")) { // Downloads
			Log.i("BubbleBath", "Downloads");
			request.b("UserGenNo", userGenNo); 

			keyParts.add(userGenNo);

			String secretKey = Hashing.getAppKey();
			key2 = Hashing.shuffleAndHash(secretKey, context, keyParts);
			key1 = Hashing.md5Hex(Hashing.getAppKeyHash() + key2);
			request.b("UserGenNo", userGenNo);
			request.b("key1", key1);
			request.b("key2", key2);

		} else {
			// An unrecognised page name fails the whole run instead of sending a request.
			success = false;
			return null; // Unknown page
		}

		j soapRequest = new j(120);
		soapRequest.a(request);
		soapRequest.p = true;

		try {
			// SSL is configured before every request, and http.keepAlive is switched off
			// process-wide, so each call opens a fresh connection.
			SslSetup.configure();
			d amizoneConnection = new d(encodedConstantD, 443, encodedConstantC, 30000);
			amizoneConnection.g = true;
			System.setProperty("http.keepAlive", "false");

			amizoneConnection.a(url, soapRequest);

			h response = (h) soapRequest.a;

			Log.d("GH:BUB:Inside", "Out? " + loop + ":" + response.a_());

			// Retries use loop false, so they cannot recurse further. A retry that fails returns
			// null, and the following a_() call throws into the catch below, which marks the run
			// failed.
			if (loop && response.a_() == 0) {
				response = fetchPage(pageToReturn, param, false);
				if (response.a_() == 0) {
					response = fetchPage(pageToReturn, param, false);
					if (pageToReturn.equalsIgnoreCase("MyCoursesDetails") && response.a_() == 0) {
						throw new Exception("No Courses?? Force network error.");
					}
				}
			}
			return response;
		} catch (SocketTimeoutException e) {
			// Timeout Error
			EasyTracker.getTracker().trackException("GH:Bubble" + e.getMessage(), false);
			// An error message containing "status: 404" sets notFoundError, which later lets
			// syncFromHtml run even when the request path is allowed.
			if (e.getMessage() != null && e.getMessage().contains("status: 404")) {
				notFoundError = true;
			}
			statusMessage = "A Network Error has occured. Please try again later.";
			success = false;
			e.printStackTrace();
		} catch (Exception e) {
			// Other Errors
			EasyTracker.getTracker().trackException("GH:Bubble:" + e.getMessage(), false);
			if (e.getMessage() != null && e.getMessage().contains("status: 404")) {
				notFoundError = true;
			}
			statusMessage = "A Network Error has occured. Please try again later.";
			success = false;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fallback that logs in through the web form and scrapes the profile, timetable, course list
	 * and each course's page, then saves them through CoursePageParser. Errors inside are caught
	 * and reported as a failed sync.
	 */
	public boolean syncFromHtml() throws Exception {
		try {
			System.out.print("Dinosaur Time?" + notFoundError);
			System.out.print("Appy Cool?" + apiOk);
			// Scraping runs only when the request path is disallowed or a 404 was seen.
			if (apiOk && !notFoundError) {
				return false;
			}
			if (htmlSyncAllowed && !syncBlocked) {
				NetworkChecker checker = new NetworkChecker(context);
				int status = checker.checkConnection();
				// Any connectivity status other than 1 stops with the no-internet message.
				if (status != 1) {
					statusMessage = "No INTERNET!";
					return false;
				} else {
					// Resetting success discards the failure left by performSync, so the
					// checkpoints below start clear.
					success = true;
				}
				htmlMode = true;

				// A separate client with 5 s connect and read timeouts and a single-connection
				// manager. Requests run one after another on the same client, whose cookie store
				// carries the login session to the later pages.
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));

				HttpParams params = new BasicHttpParams();
				params.setParameter("http.conn-manager.max-total", 30);
				params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
				params.setParameter("http.protocol.expect-continue", false);
				params.setParameter("http.protocol.cookie-policy", "rfc2965");
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUserAgent(params,
						"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 5000);

				SingleClientConnManager manager = new SingleClientConnManager(params, registry);
				httpClient = new DefaultHttpClient(manager, params);

				progress += progressStep;
				if (!success) {
					return false;
				}
				publishProgress(progress);
				if (!username.equalsIgnoreCase("") && !password.equalsIgnoreCase("")) {
					progress += progressStep;

					if (!success) {
						return false;
					}
					publishProgress(progress);

					// Fetch page from 'login' page.
					HttpGet httpget = new HttpGet(AttendanceCalc.decode(Hashing.encodedConstantF));
					// The login page is fetched first so its hidden form fields can be sent back
					// with the credentials.
					HttpResponse response = httpClient.execute(httpget);
					HttpEntity entity = response.getEntity();
					String response_HTML = readStream(entity.getContent()).toString();

					// Post Request!
					HttpPost httppost = new HttpPost(AttendanceCalc.decode(Hashing.encodedConstantF));
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

					DateTextUtils textUtils = new DateTextUtils();

					int i = 0;
					String inputTag;
					// Each "<input" tag found is cut out; hidden ones add their name and value to
					// the POST.
					while ((i = response_HTML.indexOf("<input", i + 1)) != -1) {
						
						inputTag = textUtils.substringBetweenFrom(response_HTML, "<input", ">", i - 1).trim();
						
						if (inputTag.contains("hidden")) {
							String name = textUtils.substringBetween(inputTag, "name=\"", "\"");
							String value = textUtils.substringBetween(inputTag, "value=\"", "\"");
							nameValuePairs.add(new BasicNameValuePair(name, value));
						}
					}
					// The credential field names come from Hashing and are added after the hidden
					// fields.
					nameValuePairs.add(new BasicNameValuePair(Hashing.loginUserField, username));
					nameValuePairs.add(new BasicNameValuePair(Hashing.loginPasswordField, password));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					progress += progressStep;
					if (!success) {
						return false;
					}
					publishProgress(progress);
					// Execute POST, retrieve HTML, save
					Log.w("ZAP", "Execute HTTP Post Request");
					HttpResponse response2 = httpClient.execute(httppost);
					entity = response2.getEntity();
					String loginResponse = readStream(entity.getContent()).toString();
					// A response mentioning MyCourses.aspx counts as logged in; anything else goes
					// to the failure messages below.
					if (loginResponse.indexOf("MyCourses.aspx") != -1) { // Logged in successfully
						Log.i("STATUS", "SPECIFIC PAGE SEEKER");
						progress += progressStep;
						if (!success) {
							return false;
						}
						publishProgress(progress);
						// The profile page is optional: if it fails, an empty string is saved
						// instead and the sync continues.
						try {
							HttpGet httpget2 = new HttpGet(AttendanceCalc.decode(Hashing.encodedConstantK));
							HttpResponse response3 = httpClient.execute(httpget2);
							entity = response3.getEntity();
							profileHtml = readStream(entity.getContent()).toString();
						} catch (Exception e2) {
							e2.printStackTrace();
							profileHtml = "";
						}

						progress += progressStep;
						if (!success) {
							return false;
						}
						publishProgress(progress, 0);
						HttpGet httpget2 = new HttpGet(AttendanceCalc.decode(Hashing.encodedConstantJ));
						HttpResponse response4 = httpClient.execute(httpget2);
						entity = response4.getEntity();
						timeTableHtml = readStream(entity.getContent()).toString();

						progress += progressStep;
						if (!success) {
							return false;
						}
						publishProgress(progress, 0);
						httpget2 = new HttpGet(AttendanceCalc.decode(Hashing.encodedConstantG));
						HttpResponse response5 = httpClient.execute(httpget2);
						entity = response5.getEntity();
						coursesHtml = readStream(entity.getContent()).toString();

						// This first parser, built from the course list alone, supplies the
						// totals, course count and course URLs; a second parser built from all
						// pages does the saving.
						CoursePageParser parser = new CoursePageParser(coursesHtml);
						try {
							totalAttended = parser.totalEnrolled;
							totalConducted = parser.totalCapacity;
							Log.e("GetHTML-Total-Now", totalAttended + "/" + totalConducted);
							// Same auto-sync short-circuit as the request path: equal stored and
							// new totals end the run with success false and nothing saved.
							if (syncType == 7) { // Only for auto sync!
								int totalAttendedStored = -1;
								int totalConductedStored = -1;
								try {
									SharedPreferences prefs = context.getSharedPreferences("TotalAttendedConducted", Context.MODE_PRIVATE);
									totalAttendedStored = prefs.getInt("TotalAttended", -1);
									totalConductedStored = prefs.getInt("TotalConducted", -1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Log.e("GetHTML-Total-Stored", totalAttendedStored + "/" + totalConductedStored);
								if (totalAttendedStored == totalAttended && totalConductedStored == totalConducted) {
									Log.i("AutoSyncCheck", "Nothing new to update. Break!");
									success = false;
									return false;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The first courseCount minus secondTableCount courses use one URL prefix
						// and the rest use another; i carries over from the first loop into the
						// second.
						courseCount = parser.getCourseCount();
						int secondTableCount = parser.getSecondTableCount();

						// Now for Attendance Details!
						int interval = 95 - progress;
						// The span left up to 95 is computed once and spread over all courses.
						// Example: at 55 with 8 courses, each adds (95-55)/8 = 5. Integer division
						// can leave the bar short, so it is set to 95 afterwards.
						for (i = 0; i < courseCount - secondTableCount; i++) {
							HttpGet httpGet3 = new HttpGet(
									AttendanceCalc.decode(Hashing.encodedConstantH)
											+ parser
											.getCourseUrl(i));
							progress += interval / courseCount;
							if (!success) {
								return false;
							}
							publishProgress(progress, i+1, courseCount);
							// Courses with zero capacity are not requested and get an empty page.
							if (parser.getCapacity(i) != 0) {
								Log.i("GetHTML", "Grabbing Course Code:" + parser.getCourseUrl(i));
								HttpResponse response6 = httpClient.execute(httpGet3);
								courseDetailsHtml[i] = readStream(response6.getEntity().getContent()).toString();
							} else {
								courseDetailsHtml[i] = "";
							}
						}
						// Continues from where the first loop stopped, for the courses of the
						// second table.
						for (; i < courseCount; i++) {
							HttpGet httpGet3 = new HttpGet(
									AttendanceCalc.decode(Hashing.encodedConstantI)
											+ parser
											.getCourseUrl(i));
							progress += interval / courseCount;
							if (!success) {
								return false;
							}
							publishProgress(progress, i+1, courseCount);

							if (parser.getCapacity(i) != 0) {
								Log.i("GetHTML", "Grabbing Course Code:" + parser.getCourseUrl(i));
								HttpResponse response6 = httpClient.execute(httpGet3);
								courseDetailsHtml[i] = readStream(response6.getEntity().getContent()).toString();
							} else {
								courseDetailsHtml[i] = "";
							}
						}
						// Courses full updated. Progress should show as 95%.
						progress = 95;
						if (!success) {
							return false;
						}
						publishProgress(progress);

						CoursePageParser coursePageParser = new CoursePageParser(username, coursesHtml, timeTableHtml,
								courseDetailsHtml, profileHtml, context);

						// Save the course times!
						coursePageParser.saveCourses(context);
						// Saves run in order: courses, teachers, attendance, then the timetable,
						// with progress published between them.
						progress = 96;
						publishProgress(progress);
						coursePageParser.saveCourseTeachers(context);
						progress = 97;
						publishProgress(progress);
						System.out.println("REACHED THIS FAR. NO ISSUES! - 97%");
						coursePageParser.saveAttendance(context);
						System.out.println("REACHED THIS FAR. NO ISSUES! - 98%");
						progress = 98;
						publishProgress(progress);
						System.out.println("REACHED THIS FAR. NO ISSUES! - 99%");

						// Only login, full, faculty/timetable and auto syncs try the timetable.
						// Any exception from it is absorbed so the rest of the sync still counts
						// as a success.
						timetableSaved = false;
						try {
							if (syncType == 1 || syncType == 2 || syncType == 5 || syncType == 7) {
								timetableSaved = coursePageParser.saveTimetable(context);
							}
						} catch (Exception e) {
							e.printStackTrace();
							timetableSaved = false;
						}
						// An empty stored threshold becomes "75" before the login details are
						// saved.
						AttendanceDatabase database = new AttendanceDatabase(context, "UserPass");
						thresholdPercent = database.getValue("ThresholdPercent");
						if (thresholdPercent.trim().equals("")) {
							thresholdPercent = "75";
						}
						database.close2();
						coursePageParser.saveLogin(context, username, password, thresholdPercent);

						// Progress now 99%
						progress = 99;
						publishProgress(progress);

						String todayStamp = "-DateUnknown-";
						String gender = "-GenderUnknown-";
						if (coursePageParser != null) {
							todayStamp = coursePageParser.updateDate();
							gender = coursePageParser.getGender();
						}
						System.out.println("REACHED THIS FAR. NO ISSUES! - 99%");
						Log.i("GetHTML-AutoSync-Store", totalAttended + "/" + totalConducted);
						// logSyncEvent swaps the tables and sets the message; the totals are
						// stored afterwards and the success sentence is set again.
						logSyncEvent(gender, todayStamp);
						SharedPreferences prefs = context.getSharedPreferences("TotalAttendedConducted", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("TotalAttended", totalAttended);
						editor.putInt("TotalConducted", totalConducted);
						editor.putLong("LastSync", Calendar.getInstance().getTimeInMillis());
						editor.commit();
						progress = 100;
						publishProgress(progress);
						statusMessage = "Successfully Synced with Amizone!";
						return success;
					} else {
						// Problem!
						if (loginResponse.contains("Login Failed")) {
							statusMessage = "INVALID USERNAME OR PASSWORD";
							Log.e("STATUS", "INVALID USERNAME/PASSWORD");
							EasyTracker.getTracker().trackEvent("HTMLSync", "UNSUCCESSFUL",
									"INVALID USERNAME OR PASSWORD", null);
						} else if (username.length() <= 5) {
							// Probably a teacher's account.
							statusMessage = "ARE YOU A STUDENT?";
							Log.e("STATUS", "Teacher Login");
							EasyTracker.getTracker().trackEvent("HTMLSync", "UNSUCCESSFUL", "ONLY FOR STUDENTS!", null);

						} else {
							// Don't know.
							statusMessage = "Unable to Log In?! Contact the developer!";
							Log.e("STATUS", "Can't Login - Final Else");
							EasyTracker.getTracker().trackEvent("HTMLSync", "UNSUCCESSFUL", "MAY-DAY! NEED DEV!", null);

						}
						// The course list is cleared after a failed login; the method returns
						// false and success is left as it was.
						coursesHtml = "";
						return false;
					}
				} else {
					statusMessage = "Empty User Credentials";
					return false;
				}

			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			statusMessage = "Sync Failed. Please try again later! ";
		}
		return success;
	}

	/**
	 * Reads this build's switches from the cached remote config and a local persistent flag. Each
	 * key is read in its own try, so a missing or malformed key leaves the others in effect.
	 */
	private void loadRemoteConfig() {
		Log.d("GetHTML:", "doInBackground: TheGoCode: Enter");
		try {
			final SharedPreferences prefs = context.getSharedPreferences("FOREVER_FALLEN", 0);
			// A stored FALL flag blocks sync and returns before any config is read, leaving apiOk
			// and htmlSyncAllowed false for a new task.
			if (prefs.getBoolean("FALL", false)) { 
				syncBlocked = true;
				statusMessage = "Sync Failed!";
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The installed version code decides list membership; Hashing.buildNumber is used if the
		// package lookup fails.
		int currentVersion = Hashing.buildNumber;
		try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentVersion = pInfo.versionCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ParseConfig appyConfig = ParseConfig.getCurrentConfig();
		try {
			// A missing list allows every version, and the loop's error on the missing list is
			// caught with apiOk still true. A present list allows only the versions in it.
			// Example: with [41, 42] and version code 42 apiOk is true; with 40 it is false.
			ArrayList<Integer> appys = (ArrayList<Integer>) appyConfig.get("aSYNC_OK_API");
			if (appys == null) {
				apiOk = true;
			} else {
				apiOk = false;
			}
			for (int version : appys) {
				System.out.println("appy Check:" + version);
				if (version == currentVersion) {
					apiOk = true;
					break;
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		try {
			// Same membership rule for the HTML fallback: a missing list allows it, a present list
			// allows only the versions it contains.
			ArrayList<Integer> dinos = (ArrayList<Integer>) appyConfig.get("aSYNC_OK_HTML");
			if (dinos == null) {
				htmlSyncAllowed = true;
			} else {
				htmlSyncAllowed = false;
			}
			for (int version : dinos) {
				System.out.println("dinosaur Check:" + version);
				if (version == currentVersion) {
					htmlSyncAllowed = true;
					break;
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		try {
			// When self-destruct is on, handleResult sends any non-check sync back to the splash
			// screen.
			selfDestruct = appyConfig.getBoolean("aSelfDestruct", false);
			if (selfDestruct) {
				selfDestructMessage = appyConfig.getString("aSelfDestruct_MSG", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A build listed in aSYNC_NO is blocked, and the config's message becomes the status text;
		// a missing list leaves sync allowed.
		try {
			syncBlocked = false;
			try {
				ArrayList<Integer> list = (ArrayList<Integer>) appyConfig.get("aSYNC_NO");
				for (int version : list) {
					System.out.println("Check:" + version);
					if (version == currentVersion) {
						syncBlocked = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (syncBlocked) {
				statusMessage = appyConfig.getString("aSYNC_NO_MSG", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			// A new exit message, different from PreviousExitMessage ignoring case, is stored with
			// its duration in ms (default 1000) and show count (default 1), and ShowExitMessage is
			// turned on. A repeated message turns ShowExitMessage off.
			if (appyConfig.getBoolean("aExitEnable_OK")) {
				String exitMsg = appyConfig.getString("aExitEnable_MSG");
				SharedPreferences prefs = context.getSharedPreferences("ExitToast", Context.MODE_PRIVATE);
				if (!exitMsg.equalsIgnoreCase(prefs.getString("PreviousExitMessage", ""))) {
					// New Message!
					long duration = 1000;
					try {
						duration = appyConfig.getLong("aExitEnable_Duration");
					} catch (Exception e) {
					}
					int count = 1;
					try {
						count = appyConfig.getInt("aExitEnable_Count");
					} catch (Exception e) {
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ShowExitMessage", true);
					editor.putString("ExitMessage", exitMsg);
					editor.putLong("ExitDuration", duration); // In milli
					editor.putInt("ExitShowCount", count);
					editor.commit();
					EasyTracker.getTracker().trackEvent("00ToastMessages", "ExitMsg", exitMsg, null);
				} else {
					// Old Message
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ShowExitMessage", false);
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the whole stream as text in the platform default charset and ends every line with
	 * "\n". On an I/O error it returns what was read so far and sets statusMessage to "[I/O Error]
	 * ".
	 */
	private StringBuilder readStream(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			statusMessage = "[I/O Error] ";
		} 
		return sb;
	}

	/**
	 * Puts <br> after every line, so "a\nb" becomes "a<br>b<br>"; the bytes are encoded and
	 * decoded with the platform default charset.
	 */
	private StringBuilder toHtmlLines(String s) {
		StringBuilder sb = new StringBuilder();
		ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
		BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "<br>");
			}
		} catch (IOException e) {
			e.printStackTrace();
			statusMessage = "[I/O Error] ";
			EasyTracker.getTracker().trackException("GetHTML:" + e.getMessage(), false);
		} 
		return sb;
	}
}
