/*
 * Shows a list of courses with attended, conducted and percentage figures read from the local
 * attendance database, colouring each percentage red, yellow or green against an attendance
 * threshold. The threshold is loaded from the "UserPass" store in onCreate, kept in a static field
 * shared with the row adapter, and changed through a spinner that saves the new value and restarts
 * the activity so every row is recoloured. The options menu explains the colours, starts or
 * resumes the single shared SyncTask, or returns home. Tapping a course opens its detail screen,
 * and the lifecycle methods record this activity as the last one shown.
 */
package com.weltalia.amizoner;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.SyncTask;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.DateTextUtils;
import com.weltalia.amizoner.attendancedata.DebugFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCoursesA extends ListActivity
{	
	/**
	 * Static, so the value outlives this instance and is read directly by CourseAdapter when it
	 * colours each row.
	 */
	static double threshold=75;
	/**
	 * Counts onCreate calls for the life of the process, so the hint toast shows only on the first
	 * one.
	 */
	static int launchCount=0;
	/**
	 * Spinner position of the threshold at creation time; the listener compares against it to tell
	 * a real user change from the initial selection.
	 */
	int thresholdIndex;
	AttendanceCalc calculator;
	Context context;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allcourses);

        // Must exist before the list adapter runs, since CourseAdapter.getView uses it for every
        // row.
        calculator =new AttendanceCalc();
        
    	context = this;
    	
    	// A failure while loading the ad only prints a stack trace, so the list still builds.
    	try{
    		AdManager.loadAdView(this);
    	}catch(Exception ee){ee.printStackTrace();}

        TextView topText= (TextView) findViewById(R.id.Top);
    	topText.setVisibility(View.VISIBLE);
    	AttendanceDatabase myDB = new AttendanceDatabase(this, "UserPass");
    	String name= myDB.getValue("ActualName");
    	String thresh= myDB.getValue("ThresholdPercent");
    	if(thresh!="")
    	{
    		threshold=Double.parseDouble(thresh.trim());
    	}
    	
		// A non-empty stored name is treated as logged in; the header then shows how long ago
		// LastUpdated was, as relative text.
		if(name.length()>0)
		{
			String timeAgo=DateUtils.getRelativeTimeSpanString(new DateTextUtils().parseDateTimeMillis(myDB.getValue("LastUpdated"))).toString();
			topText.setText("As of "+timeAgo);
		}
		else
			topText.setText("\nLOGIN FIRST\n");
		// Closed before the course store is opened further down.
		myDB.close2();
    	
    	launchCount++;
    	
    	if(launchCount==1 && name!="")
    		Toast.makeText(this, "Tap any course for more information!", Toast.LENGTH_SHORT).show();
    	
    	final Spinner thresholdSpinner = (Spinner) findViewById(R.id.TPercentSelect);
    	final Integer thresholdOptions[]={75,80,85,90,95};
    	ArrayAdapter<Integer> thresholdAdapter = new ArrayAdapter<Integer>(this, R.layout.myspinner_day, thresholdOptions);
    	thresholdSpinner.setAdapter(thresholdAdapter);
    	// The stored threshold is cast to int so it can match one of the Integer options; for
    	// example 80 gives position 1.
    	thresholdIndex=thresholdAdapter.getPosition((int) threshold);
    	thresholdSpinner.setSelection(thresholdIndex);

		thresholdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Android calls onItemSelected once when the spinner is first laid out; without
				// this check that call would save and restart the activity again and again.
				if(thresholdSpinner.getSelectedItemPosition()!=thresholdIndex){
				int selectedIndex = thresholdSpinner.getSelectedItemPosition();
				AttendanceDatabase myDB = new AttendanceDatabase(context, "UserPass");
			// For example, picking position 3 sets the threshold to 90 and stores the text "90".
			threshold=thresholdOptions[selectedIndex];
			try{
				myDB.updateField("ThresholdPercent", ""+(int) threshold);
    		}
		catch(Exception e)
		{
		}
		
		myDB.close2();
		
		thresholdSpinner.setSelection(thresholdSpinner.getSelectedItemPosition());
		
		//This will reload the activity with the updated threshold
		Intent intent = getIntent();
		// Relaunching with the same intent and finishing this instance reruns onCreate, which
		// rereads the saved threshold and rebuilds the coloured list.
		startActivity(intent);
		 finish();
		 overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
		}
		public void onNothingSelected(AdapterView<?> parentView) {
		}
		});
    	
    	AttendanceDatabase coursesDb = new AttendanceDatabase(this, "AllCourses");
    	
    	// Each map holds the keys Name, Attended, Conducted and Percentage, bound in that order to
    	// the four row views below.
    	ArrayList<HashMap<String, String>> courses=coursesDb.getAllCourseAttendance();
    	coursesDb.close2();

        CourseAdapter adapter = new CourseAdapter(this, courses, R.layout.onecourse, 
                new String[] {"Name", "Attended", "Conducted", "Percentage"}, new int[] {
                  R.id.Course, R.id.Attend, R.id.Conduct, R.id.Percent});

        getListView().setTextFilterEnabled(true);
        setListAdapter(adapter);
    }
    
    
 // When a list item is selected, open the details of that course
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
         super.onListItemClick(l, v, position, id);
         v.setSelected(true);
         Log.v("ListClick","Entered xs");
         // The course name is read back from the row's own text view rather than from the adapter
         // data, and is then sent both to the tracker and to the detail screen.
         final String selection = ((TextView)v.findViewById(R.id.Course)).getText().toString();
         EasyTracker.getTracker().trackEvent("MyCourses", "ChooseCourse", ""+selection, null);
         final Intent courseIntent = new Intent(this, OneSpecificCourseA.class);
        courseIntent.putExtra("CourseName", selection);
        courseIntent.putExtra("LastClass", 1);
        startActivity(courseIntent);
        // This screen is finished so that the detail screen replaces it on the back stack.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
	/******************************************
     * //////////ANDROID MENU DISPLAY STUFF////////
     * 
     ******************************************/
public boolean onCreateOptionsMenu(Menu menu) {
    	
		// Item ids 2, 3 and 4 are the values that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 2, 1, null).setTitle(
				"Red, Green & Yellow?");

		menu.add(Menu.NONE, 3, 2, null).setTitle("Sync Now");

		menu.add(Menu.NONE, 4, 3, null).setTitle("Return to Home");
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.i("MENU BUTTON", "ItemSelected");

    	AttendanceDatabase myDB;
        	// Opened for every item, though only the sync case reads it; it is closed after the
        	// switch.
        	myDB = new AttendanceDatabase(context,"UserPass");
        switch (item.getItemId()) {
        	case 2:
        	{
        		EasyTracker.getTracker().trackEvent("MyCourses", "MenuOption", "Red, Green & Yellow?", null);
		        final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.clickcolour);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				break;
        	}
            case 3: 
            	EasyTracker.getTracker().trackEvent("MyCourses", "MenuOption", "Sync", null);
            	// An existing UserPass table is taken to mean the user has logged in.
            	if(myDB.tableExists())
            	{
            		NetworkChecker check = new NetworkChecker(this);
        			if(check.checkConnection()==1)
        			{
        				/*only run a new Task if any previous task has finished.*/ 
    		                if(SyncTask.instance==null || SyncTask.instance.isCancelled() || SyncTask.instance.getStatus()==AsyncTask.Status.FINISHED || SyncTask.instance.getStatus()==AsyncTask.Status.PENDING)
    		                {
    		                	SyncTask.instance = SyncTask.create(context,2);
    		                	SyncTask.instance.execute();
    		                	EasyTracker.getTracker().trackEvent("Sync", "Start", "MyCourses", null);
    		                }
    		                else if(SyncTask.instance.getStatus()==AsyncTask.Status.RUNNING)
    		                {
    		                	Toast.makeText(this, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
    		                	SyncTask.instance.showProgress(context,false);
    		    				EasyTracker.getTracker().trackEvent("Sync", "Resume", "MyCourses", null);
    		                }	
                		
                			Log.i("MENU BUTTON", "GetHTML2 OVER!");
        			}
        			
			    else
			    {
			    	Toast.makeText(this, "NO INTERNET!", Toast.LENGTH_LONG).show();
			    }
            	}
            	else
            	{
            		Toast.makeText(this, "Login In First!", Toast.LENGTH_LONG).show();
            	}
    		                break;
            case 4:
	    		EasyTracker.getTracker().trackEvent("MyCourses", "MenuOption", "ReturnHome", null);
             Intent homeIntent = new Intent(this, HomeA.class);
                    	startActivity(homeIntent);
                    	finish();
                    	overridePendingTransition(R.anim.slide_down_return, 0);
	    		break;
        }
    	myDB.close2();
        return super.onOptionsItemSelected(item);
        }
    
    public void onBackPressed(){
    	// Gracefully go back to HomeA instead of exiting from this activity (MyCourses)
	 startActivity(new Intent(this, HomeA.class));
	 finish();
	 overridePendingTransition(R.anim.slide_down_return, 0);
    }

/**
 * Inner class so it can use the activity's calculator; it lets SimpleAdapter fill the row, then
 * colours the percentage based on the text placed in it.
 */
public class CourseAdapter  extends SimpleAdapter {
	
    public CourseAdapter(Context context, List<HashMap<String, String>> data,
            int resource, String[] from, int[] to) {
          super(context, data, resource, from, to);
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
          View v = super.getView(pos, inView, parent);
            TextView pertV=(TextView)v.findViewById(R.id.Percent);
            TextView attendV=(TextView)v.findViewById(R.id.Attend);
            TextView conductV=(TextView)v.findViewById(R.id.Conduct);
            
            String perStr=pertV.getText().toString();
            String atndStr=attendV.getText().toString();
            String cnducStr=conductV.getText().toString();
            String caseType="";
            Double perVal=0.0, atndVal=0.0, cnducVal=0.0;
            // If a field fails to parse, that value and those after it stay at 0.0; an unparsable
            // percentage therefore falls into the red case.
            try{
            	perVal=Double.parseDouble(perStr);
            	atndVal=Double.parseDouble(atndStr);
            	cnducVal=Double.parseDouble(cnducStr);
            }
            catch(NumberFormatException e){
            }

          // Above the threshold a course is yellow when the calculator returns 0 for these counts,
          // otherwise green; with threshold 75, a 75.0 row is red and an 80.0 row is green or
          // yellow.
          if (perVal>MyCoursesA.threshold)
          {
              if(calculator.classesCanMiss(atndVal, cnducVal, threshold)==0)
              {
                  pertV.setTextColor(Color.parseColor("#DD7500"));
                  caseType="Yellow";
              }
              else
              {
                  pertV.setTextColor(Color.parseColor("#347235"));
                  caseType="Green";

              }
          }
          else if (perVal<=MyCoursesA.threshold)
          {
          pertV.setTextColor(Color.parseColor("#C11B17"));
          caseType="Red";
          }
            
            //ADDING TRACKING LABELS!
          EasyTracker.getTracker().trackEvent("00AllCourses", ((TextView)v.findViewById(R.id.Course))
                    			  .getText().toString(),""+caseType, null);

          return v;
    }
}
	
	@Override
	protected void onPause() {
	super.onPause();
	DebugFlags.setEnabled(false);
    // The class name is stored under lastActivity so that another part of the app can tell which
    // screen was open last.
    SharedPreferences settings = getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("lastActivity", getClass().getName());
 
    // Commit the edits!
    editor.commit();
	EasyTracker.getTracker().trackEvent("MyCourses", "Pause", "", null);

	}

	@Override
	protected void onResume() {
	super.onResume();
	DebugFlags.setEnabled(true);
	SharedPreferences settings = getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
    editor.putString("lastActivity", getClass().getName());
    editor.commit();
    // A sync that is still running is pointed at this new instance, so its progress and results
    // reach a live activity after a restart or rotation.
    if(SyncTask.instance!=null && SyncTask.instance.getStatus()==AsyncTask.Status.RUNNING && !SyncTask.instance.isCancelled()) {
	    SyncTask.instance.setActivityContext(this);
	}
	EasyTracker.getTracker().trackEvent("MyCourses", "Resume", "", null); 
	}
	@Override
	public void onStart() {
	super.onStart();
	// EasyTracker needs activityStart here and activityStop in onStop to track the screen session.
	EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	super.onStop();
	EasyTracker.getInstance().activityStop(this);
	}
}
