/*
 * Shows a notice board as a list built from notices stored in the "NoticeBoard" shared
 * preferences, and lets the user start or resume a background retrieval of notices through the
 * shared SyncTask.instance. onCreate reads the saved credentials, may start a retrieval of sync
 * type 3 automatically while the static autoRetrieve flag is set, wires the retrieve control, and
 * fills noticeDetails, indexed by notice number minus one, alongside the list rows. Clicking a row
 * copies its visible fields into a dialog and looks up the full body in noticeDetails to render in
 * a WebView. The lifecycle callbacks record this activity as the last one shown, toggle
 * DebugFlags, hand a running SyncTask the current instance, and report analytics events.
 */
package com.weltalia.amizoner;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.SyncTask;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.attendancedata.DebugFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticesA extends ListActivity {

    /**
     * Full body of each notice, sized to the stored count in onCreate and indexed by notice number
     * minus one; onListItemClick reads it, so it must be filled before any row can be clicked.
     */
    String[] noticeDetails;
    /**
     * Read from the "COUNT" preference; 0 when nothing has been stored, which gives an empty list
     * and an empty noticeDetails.
     */
    int noticeCount = 0;
    /**
     * Kept so the anonymous click listener and the SyncTask calls can refer to this activity.
     */
    Context context;
    /**
     * Static, so it outlives this instance for the life of the process; it is cleared only once
     * the automatic retrieval is seen running, so later launches skip the automatic start.
     */
    public static boolean autoRetrieve = true;
    /**
     * Read from the "UserPass" database in onCreate; username is also sent as the label of error
     * events, as "null" if it was never read.
     */
    private String username;
    private String password;

    /**
     * Ad loading comes first, then one try block reads credentials, may start a retrieval, wires
     * the button and builds the list. An exception anywhere in that block skips everything after
     * it, so a failure before setListAdapter leaves the list empty; it is reported as an analytics
     * event and a toast.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.allnotices);
        context = this;
        // Caught on its own so an ad failure doesn't stop the notice list from loading.
        try {
            AdManager.loadAdView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // get username/password
            AttendanceDatabase userDb = new AttendanceDatabase(this, "UserPass");
            username = userDb.getValue("Username");
            password = userDb.getValue("Password");

            // Closed right after both reads so the database isn't held open for the rest of
            // onCreate.
            userDb.close2();

            NetworkChecker net = new NetworkChecker(this);
            // Only a return of 1 counts as connected; any other value skips the automatic
            // retrieval silently, without the toast the manual paths show.
            if (net.checkConnection() == 1) {
                if (autoRetrieve) // So only automatically retrieved the first
                // time this activity is loaded
                {
                    // A new task is created when there is none, or it was cancelled, finished or
                    // still pending; an AsyncTask can execute only once, so a finished task is
                    // replaced rather than run again.
                    if (SyncTask.instance == null || SyncTask.instance.isCancelled() || // Is asyncTask running
                            SyncTask.instance.getStatus() == AsyncTask.Status.FINISHED ||
                            SyncTask.instance.getStatus() == AsyncTask.Status.PENDING) {
                        SyncTask.instance = SyncTask.create(context, 3);
                        SyncTask.instance.execute();

                        EasyTracker.getTracker().trackEvent("NoticeBoard", "FirstRetrieval",
                                "Start", null);

                        // Checked straight after execute, which sets the status to RUNNING on the
                        // calling thread, so this normally clears autoRetrieve for later launches.
                        if (SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING)
                            autoRetrieve = false;
                    } else if (SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING) {
                        // Type 3 is the type this activity passes to create, so an ongoing notice
                        // retrieval is shown again with this context, while a sync of another type
                        // is left alone and the user is asked to wait.
                        if (SyncTask.instance.syncType == 3) {
                            Toast.makeText(this, "Sync already in Progress",
                                    Toast.LENGTH_SHORT).show();
                            SyncTask.instance.showProgress(context, false);
                            EasyTracker.getTracker().trackEvent("NoticeBoard", "FirstRetrieval",
                                    "AlreadyRunning", null);
                        } else {
                            Toast.makeText(
                                    this,
                                    "Please wait until Sync has finished.",
                                    Toast.LENGTH_SHORT).show();
                            EasyTracker.getTracker().trackEvent("NoticeBoard", "FirstRetrieval",
                                    "WaitForSyncToFinish", null);
                        }
                    }
                }
            }

            ((TextView) this.findViewById(R.id.retrieve)).setOnClickListener(new View.OnClickListener() {
                // Follows the same start-or-resume rules as the automatic path but neither checks
                // nor changes autoRetrieve, and it reports a missing connection with a long toast.
                public void onClick(View v) {
                    EasyTracker.getTracker().trackEvent("NoticeBoard", "ButtonUpFront",
                            "StartRetrieval", null);
                    // start the download of Pages
                    NetworkChecker net = new NetworkChecker(context);
                    if (net.checkConnection() == 1) {
                        if (SyncTask.instance == null || SyncTask.instance.isCancelled() || // Is asyncTask running
                                SyncTask.instance.getStatus() == AsyncTask.Status.FINISHED ||
                                SyncTask.instance.getStatus() == AsyncTask.Status.PENDING) {
                            SyncTask.instance = SyncTask.create(context, 3);
                            SyncTask.instance.execute();
                            EasyTracker.getTracker().trackEvent("StartRetrieval", "Start",
                                    "NoticeRetrieval", null);
                        } else if (SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING) {
                            if (SyncTask.instance.syncType == 3) {
                                Toast.makeText(context, "Retrieval Already in Progress",
                                        Toast.LENGTH_SHORT).show();
                                SyncTask.instance.showProgress(context, false);
                                EasyTracker.getTracker().trackEvent("StartRetrieval", "Resume",
                                        "NoticeBoard", null);
                            } else {
                                Toast.makeText(
                                        context,
                                        "Please wait until Sync has finished.",
                                        Toast.LENGTH_SHORT).show();
                                EasyTracker.getTracker().trackEvent("StartRetrieval",
                                        "WaitForSyncToFinish", "NoticeBoard", null);
                            }
                        }
                        // Logged once the start-or-resume decision is made, not when retrieval
                        // ends, since execute returns at once.
                        Log.i("MENU BUTTON", "GetHTML2 OVER!");
                    } else {
                        Toast.makeText(context, "NO INTERNET!",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Each notice is stored under keys prefixed with its position, e.g. position 0 uses "0
            // iNoticeId", "0 NDate", "0 New", "0 Message" and "0 Details".
            SharedPreferences settings = getSharedPreferences("NoticeBoard",
                    MODE_PRIVATE);
            noticeCount = settings.getInt("COUNT", 0);
            List<Map<String, String>> oneNotice = new ArrayList<Map<String, String>>();
            Map<String, String> onesMap;
            noticeDetails = new String[noticeCount];
            int iNoticeId = 0;
            for (int i = 0; i < noticeCount; i++) {
                onesMap = new HashMap<String, String>();
                // Without a stored id the number defaults to position plus one, so the notice at
                // position 2 becomes number 3.
                iNoticeId = settings.getInt(i + " iNoticeId", i + 1);
                onesMap.put("NoticeNo", "" + iNoticeId);
                onesMap.put("Date",
                        settings.getString(i + " NDate", "blah"));
                // Any stored value containing the character 1 shows "NEW", otherwise a single
                // space fills the column; the default "blah" has no 1, so a missing flag reads as
                // not new.
                String newOrNot = (settings.getString(i + " New",
                        "blah").contains("1")) ? "NEW" : " ";
                onesMap.put("NewOrNot", newOrNot);
                onesMap.put("Title",
                        settings.getString(i + " Message", "blah"));
                // Bodies are placed by notice number, not by position, so ids must lie between 1
                // and noticeCount; e.g. with COUNT 3, id 2 lands in noticeDetails[1]. An id
                // outside that range throws and is handled by the catch below.
                noticeDetails[iNoticeId - 1] = settings.getString(i
                        + " Details", "blah");
                oneNotice.add(onesMap);
            }

            // Binds each row's four keys to the matching TextViews of the onenotice layout;
            // onListItemClick later reads those same views back from the clicked row.
            SimpleAdapter adapter = new SimpleAdapter(this, oneNotice,
                    R.layout.onenotice, new String[]{"NoticeNo", "Date",
                    "NewOrNot", "Title"}, new int[]{R.id.NoticeNo,
                    R.id.Date, R.id.NewOrNot, R.id.Title});

            // Lets typed characters filter the rows.
            getListView().setTextFilterEnabled(true);

            setListAdapter(adapter);
        } catch (Exception e) {
            EasyTracker.getTracker().trackEvent("00ErrorHandling",
                    "NoticeBoard:OnCreate:" + e.toString(),
                    String.valueOf(username), null);
            Toast.makeText(this, "Something's gone wrong. Informed Developer!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        v.setSelected(true);

        try {
            final Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.clicknotice);
            dialog.setCancelable(true);
            // title
            TextView tvTitle = (TextView) dialog.findViewById(R.id.Title);
            TextView tvTitleFromList = (TextView) v.findViewById(R.id.Title);
            // date
            TextView tvDate = (TextView) dialog.findViewById(R.id.Date);
            TextView tvDateFromList = (TextView) v.findViewById(R.id.Date);
            // newornot
            TextView tvNewOrNot = (TextView) dialog.findViewById(R.id.NewOrNot);
            TextView tvNewOrNotFromList = (TextView) v
                    .findViewById(R.id.NewOrNot);
            // noticeNo
            TextView tvNoticeNo = (TextView) dialog.findViewById(R.id.NoticeNo);
            TextView tvNoticeNoFromList = (TextView) v
                    .findViewById(R.id.NoticeNo);

            tvTitle.setText(tvTitleFromList.getText());
            tvDate.setText(tvDateFromList.getText());
            tvNewOrNot.setText(tvNewOrNotFromList.getText());
            tvNoticeNo.setText(tvNoticeNoFromList.getText());

            // The notice title becomes the event label.
            EasyTracker.getTracker().trackEvent("NoticeBoard", "ChooseNotice",
                    "" + tvTitle.getText().toString(), null);

            int noticeNo;
            try {
                // The text is the iNoticeId that onCreate put in the row, so "3" selects
                // noticeDetails[2]; a parse failure returns before the dialog is shown.
                noticeNo = Integer.parseInt(tvNoticeNo.getText().toString()
                        .trim());
            } catch (Exception e) {
                Log.e("NoticesA:IntegerParseOfNoticeNo", e.toString());
                Toast.makeText(this,
                        "Something's gone wrong. Informed Developer!",
                        Toast.LENGTH_SHORT).show();
                EasyTracker.getTracker().trackEvent("00ErrorHandling",
                        "TT:CourseClick:" + e.toString(),
                        String.valueOf(username), null);
                return;
            }

            WebView bigMsg = (WebView) dialog.findViewById(R.id.BigMessage);
            bigMsg.setBackgroundColor(Color.TRANSPARENT);
            // for the next statement to work, we NEED the view to be in the dialog already, otherwise, it throws a null pointer exception!
            bigMsg.setBackgroundResource(R.drawable.bgrepeat2);
            // The base URL points at the app's drawable resources so the relative "bg2.jpg" in the
            // body tag resolves against them; the stored body is inserted between the tags as raw
            // HTML.
            bigMsg.loadDataWithBaseURL("file:///android_res/drawable/", "<html><head></head><body background=\"bg2.jpg\">"
                    + noticeDetails[noticeNo - 1] + "</body></html>",
                    "text/html", "UTF-8", null);

            Button btnCancel = (Button) dialog.findViewById(R.id.cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            RelativeLayout bg = (RelativeLayout) dialog.findViewById(R.id.bg);
            View fillerView = dialog.findViewById(R.id.fillerView);
            View fillerView2 = dialog.findViewById(R.id.fillerView2);

            // Each of these views gets its bitmap background repeated in both directions instead
            // of stretched.
            tileBackground(bigMsg);
            tileBackground(bg);
            tileBackground(btnCancel);
            tileBackground(fillerView);
            tileBackground(fillerView2);

            dialog.show();
        } catch (Exception e) {
            EasyTracker.getTracker().trackEvent(
                    "00ErrorHandling",
                    "NoticeBoard:OnNoticeClick:" + e.toString(),
                    String.valueOf(username), null);
            Toast.makeText(this, "Something's gone wrong. Informed Developer!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a BitmapDrawable background can take a tile mode, so a null or non-bitmap background is
     * left as it is; being static, it needs no activity state and works on any view.
     */
    public static void tileBackground(View view) {
        Drawable drawable = view.getBackground();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.mutate(); // make sure that we aren't sharing state anymore
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 2 and 3 are the cases matched in onOptionsItemSelected; the order values put
        // Retrieve before Return.
        menu.add(Menu.NONE, 2, 1, null).setTitle("Retrieve Notices");
        menu.add(Menu.NONE, 3, 2, null).setTitle("Return to Home");
        // Return super's value
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("MENU BUTTON", "ItemSelected");
        // Any other id falls through to the superclass without action here.
        switch (item.getItemId()) {
            // Same start-or-resume rules as the retrieve button, reporting under the menu event
            // instead.
            case 2:
                EasyTracker.getTracker().trackEvent("NoticeBoard", "MenuOption",
                        "StartRetrieval", null);
                // start the download of Pages
                NetworkChecker net = new NetworkChecker(this);
                if (net.checkConnection() == 1) {
                    if (SyncTask.instance == null || SyncTask.instance.isCancelled() || // Is asyncTask running
                            SyncTask.instance.getStatus() == AsyncTask.Status.FINISHED ||
                            SyncTask.instance.getStatus() == AsyncTask.Status.PENDING) {
                        SyncTask.instance = SyncTask.create(context, 3);
                        SyncTask.instance.execute();
                        EasyTracker.getTracker().trackEvent("StartRetrieval", "Start",
                                "NoticeRetrieval", null);
                    } else if (SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING) {
                        if (SyncTask.instance.syncType == 3) {
                            Toast.makeText(this, "Retrieval Already in Progress",
                                    Toast.LENGTH_SHORT).show();
                            SyncTask.instance.showProgress(context, false);
                            EasyTracker.getTracker().trackEvent("StartRetrieval", "Resume",
                                    "NoticeBoard", null);
                        } else {
                            Toast.makeText(this,
                                    "Please wait until Sync has finished.",
                                    Toast.LENGTH_SHORT).show();
                            EasyTracker.getTracker().trackEvent("StartRetrieval",
                                    "WaitForSyncToFinish", "NoticeBoard", null);
                        }
                    }
                    Log.i("MENU BUTTON", "GetHTML2 OVER!");
                } else {
                    Toast.makeText(this, "NO INTERNET!", Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case 3:
                // Home is started and this activity finished so it isn't left on the back stack;
                // the transition override follows both calls so the slide-down animation applies
                // to this switch.
                startActivity(new Intent(this, HomeA.class));
                finish();
                overridePendingTransition(R.anim.slide_down_return, 0);
                EasyTracker.getTracker().trackEvent("NoticeBoard", "MenuOption",
                        "ReturnHome", null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home activity explicitly rather than to whatever lies below in the
        // stack, with the same slide-down animation as the menu option.
        startActivity(new Intent(this, HomeA.class));
        finish();
        overridePendingTransition(R.anim.slide_down_return, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // DebugFlags is switched off here and back on in onResume, so it is enabled only while
        // this screen is in the foreground.
        DebugFlags.setEnabled(false);

        SharedPreferences preferences = getSharedPreferences("TheCurrentActivity",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Written on both pause and resume; commit writes synchronously, so the value is stored
        // before the activity may be killed.
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();

        EasyTracker.getTracker().trackEvent("NoticeBoard", "Pause", "", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugFlags.setEnabled(true);

        SharedPreferences preferences = getSharedPreferences("TheCurrentActivity",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();
        // A running, uncancelled task is given this instance as its context, so it refers to the
        // activity now on screen rather than one that may have been destroyed.
        if (SyncTask.instance != null && SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING
                && !SyncTask.instance.isCancelled()) {
            SyncTask.instance.setActivityContext(this);
        }
        EasyTracker.getTracker().trackEvent("NoticeBoard", "Resume", "", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics counts the time this screen is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
