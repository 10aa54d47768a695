/*
 * Shows one weekday's timetable as a list, with each period row coloured by how its course's
 * attendance compares with a threshold percentage. onCreate picks the day, reads the threshold and
 * credentials from the "UserPass" store, and loads that day's periods from "TimeTable". It binds
 * them through CourseAdapter, which reads each row's attended and conducted counts from
 * "AllCourses" as the row is drawn. Every day switch rewrites the "Day" extra on the same intent
 * and restarts the activity, so each day gets a fresh onCreate. The menu shows a colour legend,
 * starts or resumes the shared SyncTask, or returns home.
 */
package com.weltalia.amizoner;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.weltalia.amizoner.attendancedata.DebugFlags;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TimeTableA extends ListActivity {
    static int counter = 0;
    Context context;
    String username = "none";
    String password = "none";
    AttendanceCalc calculator;
    /**
     * Percentage cut-off between green or yellow rows and red rows; stays 75 when the stored value
     * cannot be read or parsed.
     */
    double threshold;
    TextView messageView;
    Spinner daySpinner;
    ImageButton forward,back;
    SimpleAdapter adapter;
    /**
     * One map per period; the adapter reads its Session, CourseName and Classroom keys.
     */
    ArrayList<HashMap<String, String>> periods;
    /**
     * Full English weekday name being shown; it is the timetable lookup key, and pause and resume
     * save it too.
     */
    String day = "";
    /**
     * Spinner index of the day at creation; the listener compares against it so the spinner's own
     * initial selection does not restart the screen.
     */
    int pos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allperiods);
        
        calculator = new AttendanceCalc();
        context = this;
        messageView = (TextView) findViewById(R.id.message);
        try {
        	AdManager.loadAdView(this);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        //Getting Intent Extras.
        Bundle extras = getIntent().getExtras();
        // Precondition: the launching intent carries extras. A null or one-character "Day" value
        // falls back to today's weekday.
        day = extras.getString("Day");
        if(day != null && day.length()>1){
        	//Pass...
        } else {
        	Date date = new Date(System.currentTimeMillis());
        	Log.i("TodayDate:", date.toString());
        	// "EEEE" in English gives the full weekday name as the entries in days and the stored
        	// timetable name it.
        	day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(date);
        }
        Log.i("ChosenDay:",day);
        
        AttendanceDatabase db = new AttendanceDatabase(this, "UserPass");
        try {
        	// Any exception while reading or parsing keeps the default of 75.
        	threshold = Double.parseDouble(db.getValue("ThresholdPercent"));
        } catch (Exception e) {
        	threshold = 75;
        }
        
        username = db.getValue("Username");
        password = db.getValue("Password");
        
        try {  
            // Second read trims before parsing, so a padded value such as " 80 " still becomes 80;
            // if it fails, the first read's result stands.
            String thresholdPercent = db.getValue("ThresholdPercent");
            if (thresholdPercent == ""){
            	//Pass...
            }else{
            	threshold = Double.parseDouble(thresholdPercent.trim());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    db.close2();
    
    
    daySpinner = (Spinner)findViewById(R.id.NowDay);
    final String days[] = new String[] {"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};
    final ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(this,R.layout.myspinner_day,days);
    
    daySpinner.setAdapter(dayAdapter);
    // ArrayAdapter.getPosition returns -1 when day is not one of the seven exact names, for
    // example a lower-case extra.
    pos = dayAdapter.getPosition(day);
    daySpinner.setSelection(pos);
  
    // The listener also fires after setup for the initial selection; that index equals pos and is
    // ignored, so only the user choosing another day restarts.
    daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
			if(daySpinner.getSelectedItemPosition()!=pos){
				daySpinner.setSelection(daySpinner.getSelectedItemPosition());
				getIntent().putExtra("Day",daySpinner.getSelectedItem().toString());
				// Reusing the current intent keeps its other extras; finish then drops this
				// instance, so only one timetable screen stays on the back stack.
				startActivity(getIntent());
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
			} else {
				//Pass...
			}

		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
    });
    
    forward = (ImageButton)findViewById(R.id.ForwardDate);
    back = (ImageButton)findViewById(R.id.BackDate);
    
    forward.setOnClickListener(new View.OnClickListener()  
    {  
           public void onClick(View view) 
           {
        	   // Forward wraps around the week: Friday (index 4) goes to Saturday (5), and Sunday
        	   // (6) goes to Monday (0).
        	   int index = dayAdapter.getPosition(day);
        	   String nextDay;
        	   if(index<6){ nextDay=days[index+1]; } else { nextDay=days[0]; }
        	   getIntent().putExtra("Day",nextDay);
        	   startActivity(getIntent());
			   finish();
			   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
           }
    });  
    
    back.setOnClickListener(new View.OnClickListener()  
    {  
           public void onClick(View view) 
           {
        	   // Back wraps the other way: Wednesday (index 2) goes to Tuesday (1), and Monday (0)
        	   // goes to Sunday (6).
        	   int index = dayAdapter.getPosition(day);
        	   String previousDay;
        	   if(index>0){ previousDay=days[index-1]; } else { previousDay=days[6]; }
        	   getIntent().putExtra("Day",previousDay);
        	   startActivity(getIntent());
			   finish();
			   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
           }
    });  
    
    
    Button clickToWebsite = (Button) findViewById(R.id.goAmiDirect);
    clickToWebsite.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No credential extras are sent, so WebViewA reads the username and password from its
			// own UserPass store.
			Intent i = new Intent(context,WebViewA.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
		}
    	
    });
    
        
    AttendanceDatabase timetableDb = new AttendanceDatabase(this,"TimeTable");
    // The store is closed right after the list is fetched; the adapter uses only the returned
    // list.
    periods = timetableDb.getTimetableByDay(day);
    timetableDb.close2();  
    
    AttendanceDatabase userDb = new AttendanceDatabase(this,"UserPass");
    // The from keys and to view IDs pair by position: Session to R.id.Session, CourseName to
    // R.id.Course, Classroom to R.id.Classroom.
    adapter = new CourseAdapter(this,periods,R.layout.oneperiod,new String[] {"Session", "CourseName", "Classroom"}, new int[] {R.id.Session, R.id.Course, R.id.Classroom});
    // A non-empty stored ActualName counts as logged in; otherwise the login prompt shows even
    // when periods exist.
    if (userDb.getValue("ActualName").length()>0) {
    	if(adapter.isEmpty()){
    		messageView.setVisibility(View.VISIBLE);
    		messageView.setText(" NO CLASSES ON THIS DAY / NOT SET ");
    	}else{
    		messageView.setVisibility(View.GONE);
    	}
    } else {
    	messageView.setText(" LOGIN FIRST ");
       messageView.setVisibility(View.VISIBLE);
    }
 	userDb.close2();
 	setListAdapter(adapter);
    getListView().setTextFilterEnabled(true);
    
}	

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
            v.setSelected(true);	
            TextView selected = (TextView) v.findViewById(R.id.Course);
            
            String toSearch = selected.getText().toString();
            // A blank course text marks a free period, so only a toast is shown.
            if(toSearch.trim().isEmpty()){
            	Toast.makeText(context, "Empty Slot: Take a Break!", Toast.LENGTH_SHORT).show();
            }else{
            	// Course names of two characters or fewer are sent as "none": "AB" becomes "none",
            	// while "Physics" is passed unchanged.
            	toSearch = (toSearch.length()>2)?toSearch:"none";
            	EasyTracker.getTracker().trackEvent("TimeTable", "ChooseCourse", ""+toSearch , null);
            	try { 
            	Intent i = new Intent(this,OneSpecificCourseA.class);
            	i.putExtra("CourseName",toSearch);
            	i.putExtra("LastClass", 3);
            	i.putExtra("Day", day);
            	startActivity(i);
            	// This screen finishes when the course screen opens, so returning is done by
            	// relaunching rather than by popping the stack.
            	finish();
            	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            	} catch (Exception e){
            		Toast.makeText(this, "Something's gone wrong. Informed Developer!", Toast.LENGTH_SHORT).show();
            		// When the course screen cannot start, the error is sent to analytics with the
            		// app version and username; the version stays "UnknownVersion" if the package
            		// lookup fails.
            		String version = "UnknownVersion";
        			try {
        				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        				version = pInfo.versionName;
        			} catch (PackageManager.NameNotFoundException e1) {}
                    EasyTracker.getTracker().trackEvent("00ErrorHandling", "TT:CourseClick:"+e.toString(), version+"|"+username, null);
            	}
            }
         
    }
  
	
    /**
     * Binds like SimpleAdapter, then fills each row's attendance columns and colour band. The
     * row's bound course name is the key into "AllCourses", and the activity's calculator,
     * threshold, context and username are used.
     */
    public class CourseAdapter extends SimpleAdapter {
    	  public CourseAdapter(Context ctx, List<HashMap<String, String>> periods,
    	    int resource, String[] from, int[] to) {
    	   super(ctx, periods, resource, from, to);
    	  }
    	  
    	  @Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
    		  String toBeTracked = "";
    		  // super.getView binds Session, Course and Classroom first, so course_field already
    		  // holds this row's course name.
    		  View v = super.getView(position, convertView, parent);
    		  TextView course_field = (TextView) v.findViewById(R.id.Course);
    		  TextView bef = (TextView) v.findViewById(R.id.Att_before);
    		  TextView after = (TextView) v.findViewById(R.id.Att_after);
    		  TextView perc = (TextView) v.findViewById(R.id.Perc);
				TextView bunk = (TextView) v.findViewById(R.id.BunkNo);
				String trackString = "";
    		  try {
					toBeTracked = course_field.getText().toString();
					TextView danger_level = (TextView) v.findViewById(R.id.DangerLevel);
					// A store is opened for each drawn row.
					AttendanceDatabase db = new AttendanceDatabase(context,"AllCourses");
					double att = 0;
					double ttl = 0;
					double number;
					// If either count is missing or unparsable, number becomes 0 and the row turns
					// red; att and ttl keep what parsed before the failure, so a bad Conducted
					// value leaves att set and ttl at 0.
					try{
					att = Double.parseDouble(db.getCourseField(toBeTracked, "Attended"));
					ttl = Double.parseDouble(db.getCourseField(toBeTracked, "Conducted"));
					number = calculator.calculatePercentage(att, ttl);
					}catch (Exception e){
						    String version = "UnknownVersion";
							try {
								PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
								version = pInfo.versionName;
							} catch (PackageManager.NameNotFoundException e1) {}
		                    EasyTracker.getTracker().trackEvent("00ErrorHandling", "TT:ListShow:"+e.toString(), version+"|"+username, null);
							number = 0;
						 }
					// Only strictly above the threshold is safe. With a threshold of 75, a course
					// at 75% is red. Above it, the row is yellow when no class can be missed and
					// green otherwise.
					if(number>threshold){
						int bunks = calculator.classesCanMiss(att, ttl, threshold);
    		            if(bunks==0){
    		            	danger_level.setBackgroundColor(Color.parseColor("#ffb404"));
    		            	trackString = "YELLOW";
    		            	perc.setTextColor(Color.parseColor("#ffb404"));
    		            	bunk.setText("No bunks left");
    		            } else {
    		            	danger_level.setBackgroundColor(Color.parseColor("#408d42"));
    		            	trackString="GREEN";
    		            	perc.setTextColor(Color.parseColor("#408d42"));
    		            	// Singular text for exactly one remaining class, plural otherwise.
    		            	if(bunks==1){
    		            		bunk.setText(bunks+" bunk left");
    		            	}else{
    		            		bunk.setText(bunks+" bunks left");
    		            	}
    		            }
    		           } else if (number<=threshold){
    		        	int toatt = calculator.classesToAttend(att, ttl, threshold);
        		        danger_level.setBackgroundColor(Color.parseColor("#e4201b"));
    		        	trackString = "RED";
    		        	perc.setTextColor(Color.parseColor("#e4201b"));
    		        	bunk.setText(toatt+" more to attend");
    		            } else {
    		            	trackString = "";
    		            }
    		           
    		           db.close2();
    		           try {
    		        	   // Counts are cut to int for display, giving for example "18 / 24 ("
    		        	   // followed by the rounded percentage and ") ".
    		        	   String bf = ((int)att+" / "+(int)ttl + " (");
    		        	   String p = calculator.roundPercentage(number)+"%";
    		        	   bef.setText(bf);
    		        	   perc.setText(p);
    		        	   after.setText(") ");
    		           }catch(Exception e) {
    		        	   danger_level.setText("");
    		           }
    		         
    		         	} finally {
    		        	// Runs for every drawn row, even after a failure, sending the course name
    		        	// and its colour label, which is empty when no colour was chosen.
    		        	EasyTracker.getTracker().trackEvent("00TimeTable", toBeTracked+" ", ""+trackString, null);
    		        	}
						return v;
    	 }
       }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
     // IDs 2, 3 and 4 are the values onOptionsItemSelected switches on; the order argument sets
     // their display order.
     menu.add(Menu.NONE, 2, 1, null).setTitle("Red, Green & Yellow?"); 
     menu.add(Menu.NONE, 3, 2, null).setTitle("Sync Now");
     menu.add(Menu.NONE, 4, 3, null).setTitle("Return to Home");
       
     return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
     Log.i("MENU BUTTON","ItemSelected");
     // Opened for every menu choice and closed after the switch; only case 3 reads it.
     AttendanceDatabase userDb = new AttendanceDatabase(context,"UserPass");
    	 
      switch (item.getItemId()) {
      case 2:
    	  	EasyTracker.getTracker().trackEvent("TimeTable", "MenuOption", "Red, Green & Yellow?", null);
    	  	final Dialog dialog = new Dialog(context);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.clickcolour);
    		dialog.setCancelable(true);
    		dialog.setCanceledOnTouchOutside(true);
    		dialog.show();
    		  break;
      case 3:
    	  	EasyTracker.getTracker().trackEvent("TimeTable", "MenuOption", "Sync", null);
    	  	   // Sync needs an existing UserPass table and a connection check that returns 1.
    	  	   if (userDb.tableExists()) { 
        	    	if(new NetworkChecker(this).checkConnection()==1){
            	    		// An AsyncTask runs only once, so a new one is created when none
            	    		// exists or the old one is cancelled, finished or still pending. A
            	    		// running task is instead reattached to this screen through
            	    		// showProgress.
            	    		if (SyncTask.instance==null || SyncTask.instance.isCancelled() || SyncTask.instance.getStatus()==AsyncTask.Status.FINISHED || SyncTask.instance.getStatus()==AsyncTask.Status.PENDING) {
            			    	SyncTask.instance = SyncTask.create(context, 2);
            			    	SyncTask.instance.execute();
            			    	EasyTracker.getTracker().trackEvent("Sync", "Start", "TimeTable", null);
            			    } else if (SyncTask.instance.getStatus()==AsyncTask.Status.RUNNING) {
            			    	Toast.makeText(this, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
            				SyncTask.instance.showProgress(context, false);
            				EasyTracker.getTracker().trackEvent("Sync", "Resume", "TimeTable", null);
            			    } 
            		Log.i("MENU BUTTON","GetHTML2 OVER!");
        	    	} else {
    		    		Toast.makeText(this, "NO INTERNET!", Toast.LENGTH_LONG).show();
    	    	}
    	   } else {
    		   Toast.makeText(this, "Login In First!", Toast.LENGTH_LONG).show();
    	   }
         break;
      case 4:
    	  EasyTracker.getTracker().trackEvent("TimeTable", "MenuOption", "ReturnHome", null);
       	  Intent myIntent = new Intent(this, HomeA.class);
		  startActivity(myIntent);
		  finish();
		  overridePendingTransition(R.anim.slide_down_return,0);
       	  break;
      }
      userDb.close2();
      return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Back always opens the home screen instead of returning to the previous activity.
     */
    public void onBackPressed() {
    		Intent myIntent = new Intent(this, HomeA.class);
			startActivity(myIntent);
			finish();  
			overridePendingTransition(R.anim.slide_down_return,0);
    }	    
    
   @Override
	protected void onPause() {
	   super.onPause();
	   DebugFlags.setEnabled(false);
	   // Stores this class name and the current day under "TheCurrentActivity"; commit writes
	   // synchronously, and onResume writes the same pair.
	   SharedPreferences prefs = TimeTableA.this.getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
	   SharedPreferences.Editor editor = prefs.edit();
	   editor.putString("lastActivity", TimeTableA.this.getClass().getName());
	   editor.putString("Day",day);
	   editor.commit();
	   EasyTracker.getTracker().trackEvent("TimeTable", "Pause", "", null);
	}
   
   @Override
	protected void onResume() {
	   super.onResume();
	   DebugFlags.setEnabled(true);
	   SharedPreferences prefs = TimeTableA.this.getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
	   SharedPreferences.Editor editor = prefs.edit();
	   editor.putString("lastActivity", TimeTableA.this.getClass().getName());
	   editor.putString("Day",day);
	   editor.commit();
	   // Gives a running, uncancelled sync this instance as its context, because a day switch
	   // replaces the activity the task held.
	   if(SyncTask.instance!=null && SyncTask.instance.getStatus()==AsyncTask.Status.RUNNING && !SyncTask.instance.isCancelled()){
	    		SyncTask.instance.setActivityContext(this);
	    	}
	   EasyTracker.getTracker().trackEvent("TimeTable", "Resume", "", null);
	}
   
   @Override
   public void onStart() {
     super.onStart();
     // Paired with activityStop in onStop for analytics session tracking.
     EasyTracker.getInstance().activityStart(this); 
   }
	  
   @Override
   public void onStop() {
     super.onStop();
     EasyTracker.getInstance().activityStop(this); 
   }
    
}
