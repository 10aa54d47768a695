/*
 * Shows one day's attendance log rows, one per class, for a day held in selectedDate as a
 * "dd/MM/yyyy" string that arrives in the intent extra "Date" or falls back to the day of the last
 * sync. Changing the day with the picker or the arrow buttons never refreshes in place:
 * restartWithDate relaunches this activity's own intent with the new date and finishes this
 * instance, so onCreate and then onStart reload the rows from the "AttendanceLogs" database. The
 * options menu opens a three-day status dialog, starts or resumes the shared SyncTask, or returns
 * home, and onPause and onResume record this activity and its date in shared preferences.
 */
package com.weltalia.amizoner;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.SyncTask;
import com.weltalia.amizoner.attendancedata.DateTextUtils;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.DebugFlags;
import com.weltalia.amizoner.database.AttendanceDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AttendanceLogsA extends ListActivity {
	/**
	 * Seeds the date picker's initial year, month and day; set in onCreate to the selected day or
	 * the last sync time.
	 */
	Calendar pickerCalendar = Calendar.getInstance();
	/**
	 * Set to the current time in onCreate and used as the picker's fallback when the last sync
	 * time cannot be read, after which both fields refer to the same Calendar object.
	 */
	Calendar todayCalendar = Calendar.getInstance();
	Context context;
	
	Button dateButton;
	ImageButton forwardDateButton, backDateButton;
	TextView messageView;
	ArrayList<HashMap<String, String>> logItems;
	SimpleAdapter logAdapter;
	AttendanceCalc calculator;
	/**
	 * The day being shown, always "dd/MM/yyyy"; it is passed on in every relaunch and course
	 * intent and saved in preferences.
	 */
	String selectedDate; 
	
	/**
	 * monthOfYear is 0-based, which matches what buildDate expects. A day later than the last sync
	 * time gets a toast and leaves selectedDate unchanged, but restartWithDate still runs in both
	 * branches, so the screen relaunches either way.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {

	            		Calendar chosenDate = Calendar.getInstance();
	            		Calendar lastUpdated = Calendar.getInstance();
	            		Date last=getLastUpdated();
	            		Date chosenD=buildDate(year, monthOfYear, dayOfMonth);
	            		lastUpdated.setTime(last);
	            		chosenDate.setTime(chosenD);	           		
	            		// The chosen day is built at 00:00:01, so the day of the last sync itself
	            		// passes this test, and only later days are refused.
	            		if(chosenDate.after(lastUpdated))
	            			Toast.makeText(context, "No Logs for such day. Sync!", Toast.LENGTH_LONG).show();
	            		else selectedDate=formatDate(buildDate(year, monthOfYear, dayOfMonth));
	            		restartWithDate();
	            }
	        };
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window gets no background fill.
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(cd);
        setContentView(R.layout.alllogs);    
        
        // A failure while loading the ad is printed and ignored, so the rest of the screen still
        // gets built.
        try {
			AdManager.loadAdView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}  
        calculator = new AttendanceCalc();
        // Must be set before getLastUpdated is first called below, because that method opens the
        // database with this context.
        context=this;
        messageView = (TextView)findViewById(R.id.message);
        dateButton = (Button)findViewById(R.id.NowDate);
        todayCalendar.setTime(new Date(System.currentTimeMillis()));
        dateButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Routes to onCreateDialog with id 1; as a managed dialog, the picker reads
				// pickerCalendar only when it is first created in this activity instance.
				showDialog(1);					
			}
		});
        forwardDateButton=(ImageButton)findViewById(R.id.ForwardDate);
        backDateButton=(ImageButton)findViewById(R.id.BackDate);
        forwardDateButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				try{
					Calendar updateCalendar=Calendar.getInstance();
					Calendar lastUpdated = Calendar.getInstance();
					DateTextUtils helperDate = new DateTextUtils();
	        		Date last=getLastUpdated();
	        		lastUpdated.setTime(last);
					// The next day is compared with the full last-sync timestamp, so stepping
					// forward stops at the day of the last sync, in the same way as the picker
					// check.
					updateCalendar.setTime(helperDate.addDays(parseDate(selectedDate),1));
					if(updateCalendar.after(lastUpdated))
						Toast.makeText(context, "No Logs for such day. Sync!", Toast.LENGTH_LONG).show();
					else{
						selectedDate=formatDate(helperDate.addDays(parseDate(selectedDate),1));		
						restartWithDate();
					}
					}catch (Exception e){
			        	// Any failure, such as an unparsable date, is only reported to the
			        	// tracker, and selectedDate stays as it was.
			        	EasyTracker.getTracker().trackException("AttLogs:Date:"+e.getMessage(), false);	        	
			        }
								
			}
		});        
        backDateButton.setOnClickListener(new View.OnClickListener() {			
        	public void onClick(View v) {
				try{
					DateTextUtils helperDate = new DateTextUtils();
					// Unlike the forward button, there is no lower bound here, so stepping back
					// always relaunches with the previous day.
					selectedDate=formatDate(helperDate.addDays(parseDate(selectedDate),-1));					
					restartWithDate();					
		        }catch (Exception e){
		        	EasyTracker.getTracker().trackException("AttLogs:Date:"+e.getMessage(), false);	        	
		        }
			}
		});
        
        //DateTime picker stuff
        selectedDate=getIntent().getExtras().getString("Date");        
        if(selectedDate!=null)Log.v("DateNow1",selectedDate );
		// A missing date, or one shorter than two characters, falls back to the day of the last
		// sync, or to today if reading that throws; any other string is parsed as "dd/MM/yyyy" to
		// seed the picker.
		if(selectedDate==null || selectedDate.length()<2){
	        try{pickerCalendar.setTime(getLastUpdated());}catch(Exception ex){pickerCalendar=todayCalendar;}
	        // Calendar.MONTH is already 0-based, so it can go straight into buildDate.
	        selectedDate=formatDate(buildDate(pickerCalendar.get(Calendar.YEAR),pickerCalendar.get(Calendar.MONTH),pickerCalendar.get(Calendar.DATE)));}
        else         
        pickerCalendar.setTime(parseDate(selectedDate)); 
        // The button text comes from the parsed date, so an unparsable string shows today because
        // parseDate falls back to the current time.
        setDateOnButton(dateButton, parseDate(selectedDate));
        Log.v("DateNow2",selectedDate ); 
    }
	
	/**
	 * Binds the course, period, present and absent columns, then picks the row's checkbox image
	 * from the Absent text.
	 */
	public class AttendanceRowAdapter extends SimpleAdapter{

		public AttendanceRowAdapter(Context context,
				List<HashMap<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=super.getView(position, convertView, parent);
			TextView absentView=(TextView)view.findViewById(R.id.Absent);
			ImageView check=(ImageView)view.findViewById(R.id.checkbox);
			try{
			// For example, "0" gives the present icon, "2" gives the absent icon, and an empty or
			// non-numeric value throws and also gives the present icon.
			if(Integer.parseInt(absentView.getText().toString().trim())==0)
				check.setImageResource(R.drawable.mpresent);
			else
				check.setImageResource(R.drawable.mabsent);
			}catch(Exception er){
				check.setImageResource(R.drawable.mpresent);
			}
			return view;
		}		
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);                   
        v.setSelected(true);
        // The course is identified only by the text shown in the row, which becomes the
        // "CourseName" extra.
        String courseName=((TextView)v.findViewById(R.id.Course)).getText().toString();        
        EasyTracker.getTracker().trackEvent("AttendanceLogs","ChooseCourse",courseName+"", null);        
        Intent courseIntent=new Intent(this,OneSpecificCourseA.class);
        courseIntent.putExtra("CourseName", courseName);
        courseIntent.putExtra("LastClass", 2);
        courseIntent.putExtra("Date", selectedDate);
	    startActivity(courseIntent);
	    // This list is finished, so the course screen gets the selected date and LastClass 2 and
	    // does not rely on this screen staying on the back stack.
	    finish();
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }   
	
	/**
	 * Reuses the current intent so that its other extras survive and only "Date" is overwritten.
	 * For a launch from the status bar, it clears ShowAttendancedStatus so that onResume of the
	 * new instance does not reopen the status dialog, and it starts the relaunch as a new task.
	 */
	public void restartWithDate(){
		Intent restartWithDate=getIntent();
        restartWithDate.putExtra("Date", selectedDate);
        if(getIntent().getBooleanExtra("FromStatusBar", false)){
        	restartWithDate.putExtra("FromStatusBar", true);
        	restartWithDate.putExtra("ShowAttendancedStatus", false);
        	restartWithDate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	}
	    context.startActivity(restartWithDate);	    
	    finish();		    	   
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	static int counter=0;
        
    /**
     * Only id 1, the date picker, is handled; any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:            
            return new DatePickerDialog(this,dateSetListener, pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DATE));
            
        }
        return null;
    }
    /**
     * Reads the "dd/MM/yyyy" form written by formatDate; on a ParseException it returns the
     * current time instead of failing.
     */
    Date parseDate(String aLoadedTime){
  	  SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
  	  Date date = new Date();
  	  try {
		date=sdf.parse(aLoadedTime);		
	} catch (ParseException e) {
		e.printStackTrace();
	}
  	  return date;  	  
    }
    /**
     * Reads the "LastUpdated" text from the "UserPass" database and closes the database before
     * parsing it with the long weekday, month, day, year and 12-hour pattern; if parsing fails,
     * the result is the current time.
     */
    Date getLastUpdated(){
    	AttendanceDatabase userDb=new AttendanceDatabase(context, "UserPass");
    	String aLoadedTime=userDb.getValue("LastUpdated").trim();
    	userDb.close2();
    	SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a");
  	  	Date date = new Date();
  	  	try {
  	  		date=sdf.parse(aLoadedTime);
  	  		} catch (ParseException e) {
				e.printStackTrace();
  	  	}
  	  	Log.i("AmityDateFormat:",date.toString());
  	  	return date;
    }
    /**
     * The all-zero triple means "now". Otherwise the year is offset by 1900 and the month is
     * 0-based for the Date constructor, so buildDate(y, 0, 1) is the first of January of year y.
     */
    Date buildDate(int y,int m,int d){
    	Date dd;
    	if(y==0 && m==0 && d==0)
    		dd=new Date(System.currentTimeMillis());
    	else{
    	dd=new Date(y-1900, m, d);
    	// Pinning the time to 00:00:01 makes each built date the start of its day, which the
    	// after() checks against the last sync time rely on.
    	dd.setHours(0);dd.setMinutes(0);dd.setSeconds(1);}
    	Log.i("ChosenTime:", dd.toString());
    	return dd;
    }
    /**
     * Uses the same pattern as parseDate, so formatting and then parsing a date keeps its day.
     */
    String formatDate(Date chosen){  
    	SimpleDateFormat formattedDate = new SimpleDateFormat("dd/MM/yyyy");
    	return formattedDate.format(chosen);
    }
    void setDateOnButton(Button resultText, Date dateToShow){
    	Log.i("DateOnButton",dateToShow.toString());
    	SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
      	SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
      	SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE");
      	SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
      	// Produces text of the form " MMM dd yyyy (EEE) ", padded with a space at each end.
      	CharSequence dateTimeChosen = " "+monthFormat.format(dateToShow)+" "+dayFormat.format(dateToShow)+" "+yearFormat.format(dateToShow)+" "+"("+weekdayFormat.format(dateToShow)+")"+" ";
      	
      	resultText.setText(dateTimeChosen);
    }
    
	/**
	 * Works only when DateTextUtils.isSameDay accepts the stored last sync text; otherwise it
	 * shows a "Sync First!" toast. It counts present and absent records for today, yesterday and
	 * the day before, and shows one dialog row for each day.
	 */
	public void showAttendanceStatus(){
		DateTextUtils dateUtils=new DateTextUtils();
		AttendanceDatabase userDb=new AttendanceDatabase(context, "UserPass");
		String aLoadedTime=userDb.getValue("LastUpdated").trim();
		userDb.close2();
		if(dateUtils.isSameDay(aLoadedTime)){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	  	Date date = new Date(System.currentTimeMillis());
		String now = sdf.format(date);
		// Each step subtracts 86,400,000 milliseconds to reach the previous day's "dd/MM/yyyy"
		// string.
		date.setTime(date.getTime()+(-1)*24*60*60*1000);
		String yesterday = sdf.format(date);
		date.setTime(date.getTime()+(-1)*24*60*60*1000);
		String dayBeforeYesterday = sdf.format(date);		
    	AttendanceDatabase logsDb=new AttendanceDatabase(context, "AttendanceLogs");
    	int allPresentToday=logsDb.countPresentOnDate(now);
    	int allAbsentToday=logsDb.countAbsentOnDate(now);
    	int allPresentYesterday=logsDb.countPresentOnDate(yesterday);
    	int allAbsentYesterday=logsDb.countAbsentOnDate(yesterday);
    	int allPresentDBY=logsDb.countPresentOnDate(dayBeforeYesterday);
    	int allAbsentDBY=logsDb.countAbsentOnDate(dayBeforeYesterday);
    	logsDb.close2();
    	int presentTotal = 0, absentTotal = 0;
    	Dialog dialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater)
                  getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.clickattendstatus,null);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView showStatus=(TextView)dialog.findViewById(R.id.lbl_status_today);
        ImageView statusImage=(ImageView)dialog.findViewById(R.id.status_image_today);
        int dayForStatus=1;
        // one status row each for today, yesterday and the day before
        try{
        	// Each pass selects one day's label, image and counts, then fills them in with the
        	// same rules.
        	while(dayForStatus<=3){
        		if(dayForStatus==1){
        			 showStatus=(TextView)dialog.findViewById(R.id.lbl_status_today);
                     statusImage=(ImageView)dialog.findViewById(R.id.status_image_today);
                     presentTotal=allPresentToday;
                     absentTotal=allAbsentToday;
        		}
        		else if(dayForStatus==2){
        			 showStatus=(TextView)dialog.findViewById(R.id.lbl_status_yesterday);
                     statusImage=(ImageView)dialog.findViewById(R.id.status_image_yesterday);
                     presentTotal=allPresentYesterday;
                     absentTotal=allAbsentYesterday;
        		}
        		else if(dayForStatus==3){
        			 showStatus=(TextView)dialog.findViewById(R.id.lbl_status_daybeforeyesterday);
                     statusImage=(ImageView)dialog.findViewById(R.id.status_image_daybeforeyesterday);
                     presentTotal=allPresentDBY;
                     absentTotal=allAbsentDBY;
        		}
	        	// With present 0 and absent 3 this gives "All Absent for 3 classes."; with 0 and 1
	        	// it gives "All Absent for one class."; with 2 and 1 it gives "Absent for 1 out of
	        	// 3 classes."
	        	if(absentTotal>0){
	        		statusImage.setVisibility(ImageView.VISIBLE);
	                statusImage.setImageDrawable(getResources().getDrawable(R.drawable.mabsent));
	                showStatus.setText((presentTotal==0 && absentTotal>1)?
	                		"All Absent for "+(absentTotal+presentTotal)+" classes.":
	                			(presentTotal==0 && absentTotal==1)?"All Absent for one class.":
	                				"Absent for "+absentTotal+" out of "+(absentTotal+presentTotal)+" classes.");
	   			} 
	       		else{
	       			// This branch is reached only when nothing is absent, so the total equals the
	       			// present count; with 0 and 0 the image is hidden instead.
	       			if(presentTotal>0){
	       				statusImage.setVisibility(ImageView.VISIBLE);
	       				statusImage.setImageDrawable(getResources().getDrawable(R.drawable.mpresent));
	       				showStatus.setText((presentTotal==1)?"All Present for one class.":
	       					"All Present for "+(absentTotal+presentTotal)+" classes.");
	       			}
	       			else if(presentTotal==0 && absentTotal==0){
	       				statusImage.setVisibility(ImageView.INVISIBLE);              				
	       				showStatus.setText("No classes have been marked.");
	       			}           					
	       		}
	        	dayForStatus++;
        	}
        }catch(Exception error){
        	// A failure while filling any row abandons the dialog without showing it.
        	return;
        }
       
        try{
        AdView adView = (AdView)dialog.findViewById(R.id.adView);
		// An ad failure is printed and does not stop the dialog from showing.
		AdManager.requestAd(context, adView);
        }catch(Exception error){
        	error.printStackTrace();
        }
        try{
        	dialog.show();
        }catch(Exception err){}
		}
		else
			Toast.makeText(this, "Sync First!", Toast.LENGTH_SHORT).show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        // The ids 2, 3 and 4 set here are the cases switched on in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 2, 1, null);
        item.setTitle("Attendance Status?");        
        item = menu.add(Menu.NONE, 3, 2, null);        
        item.setTitle("Sync Now");
        item = menu.add(Menu.NONE, 4, 3, null);        
        item.setTitle("Return to Home");
        return(super.onCreateOptionsMenu(menu));
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("MENU BUTTON","ItemSelected");
        // Opened for every menu choice and closed after the switch, although only the sync case
        // reads it.
        AttendanceDatabase userDb=new AttendanceDatabase(context, "UserPass");
        switch (item.getItemId()) {        
        case 2:
        	EasyTracker.getTracker().trackEvent("AttendanceLogs","MenuOption","Attendance Status?", null);
        	showAttendanceStatus();
        	break;
        case 3:
        	EasyTracker.getTracker().trackEvent("AttendanceLogs","MenuOption","Sync", null);
        	if(userDb.tableExists()){        		
        		NetworkChecker netChecker=new NetworkChecker(this);        		
        		// Only a checkConnection result of 1 counts as connected.
        		if(netChecker.checkConnection()==1){
        			// A new shared SyncTask replaces the old one when there is none, or when it is
        			// cancelled, finished or still pending; a running one is kept and only has its
        			// progress shown here.
        			if((SyncTask.instance==null) || SyncTask.instance.isCancelled() || SyncTask.instance.getStatus()==AsyncTask.Status.FINISHED
        					|| SyncTask.instance.getStatus()==AsyncTask.Status.PENDING){
        				SyncTask.instance=SyncTask.create(context,2);
        				SyncTask.instance.execute();
        				EasyTracker.getTracker().trackEvent("Sync","Start","AttendanceLogs", null);        				
        			}
        			else if(SyncTask.instance.getStatus()==AsyncTask.Status.RUNNING){
        				Toast.makeText(this, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
        				SyncTask.instance.showProgress(context,false);
        				EasyTracker.getTracker().trackEvent("Sync","Resume","AttendanceLogs", null);        				
        			}
        			Log.i("MENU BUTTON","GetHTML2 OVER!");
        		}
        		else{
            		Toast.makeText(this, "NO INTERNET!", Toast.LENGTH_LONG).show();
            	}
        		}
        	else Toast.makeText(this, "Login In First!", Toast.LENGTH_LONG).show();
        	break;
        case 4:
        	startActivity(new Intent(this, HomeA.class));	
	 		finish();
	 		overridePendingTransition(R.anim.slide_down_return, 0);
        	EasyTracker.getTracker().trackEvent("AttendanceLogs","MenuOption","ReturnHome", null);        	
        	break;        
        }    
        userDb.close2();
        return(super.onOptionsItemSelected(item));
    }
	
	/**
	 * A launch from the status bar just closes, while any other launch, or a failure while reading
	 * the flag, goes to HomeA.
	 */
	@Override
	public void onBackPressed(){
		boolean fromStatusBar=false;
        try{
        	fromStatusBar=getIntent().getBooleanExtra("FromStatusBar", false);
        	if(fromStatusBar){
            	finish();
                overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);           	
            }
        }catch(Exception ex){
        	EasyTracker.getTracker().trackException("AttLogs:BackPress:FromStatusBar:"+ex.getMessage(), false);
        	fromStatusBar=false;
        }
        if(!fromStatusBar){
	    startActivity(new Intent(AttendanceLogsA.this, HomeA.class));
	    finish();
	    overridePendingTransition(R.anim.slide_down_return, 0);
        }
    }
	
	@Override
	protected void onPause(){
		super.onPause();
		DebugFlags.setEnabled(false);
		// Records this class name and the current date so that the last screen and its day are
		// kept in preferences.
		SharedPreferences prefAmizoner=getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
    	SharedPreferences.Editor theCurActivity=prefAmizoner.edit();
    	theCurActivity.putString("lastActivity", this.getClass().getName());
    	theCurActivity.putString("Date", selectedDate);
    	theCurActivity.commit();
    	EasyTracker.getTracker().trackEvent("AttendanceLogs","Pause","", null);
	}
	@Override
	protected void onResume(){
		super.onResume();
		DebugFlags.setEnabled(true);
		SharedPreferences prefAmizoner=getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
    	SharedPreferences.Editor theCurActivity=prefAmizoner.edit();
    	theCurActivity.putString("lastActivity", this.getClass().getName());
    	theCurActivity.putString("Date", selectedDate);
    	theCurActivity.commit();
    	
    	// A sync that is still running is given this activity as its context, so that its progress
    	// attaches to the visible screen.
    	if((SyncTask.instance!=null) && (SyncTask.instance.getStatus()==AsyncTask.Status.RUNNING) && !SyncTask.instance.isCancelled())
	 		SyncTask.instance.setActivityContext(this);
    	
    	// Set by the status-bar launch; restartWithDate clears it so that the dialog appears only
    	// once.
    	if(getIntent().getBooleanExtra("ShowAttendancedStatus",false))
    		showAttendanceStatus();
    	
    	EasyTracker.getTracker().trackEvent("AttendanceLogs","Resume","", null);
	}
	@Override
    public void onStart() {
       super.onStart();
       EasyTracker.getInstance().activityStart(this);
       // The date text is reloaded on every start, and onCreate always runs before onStart, so
       // selectedDate is already set here.
       EasyTracker.getTracker().trackEvent("AttendanceLogs","ChooseDate",""+new DateTextUtils().toSlashDate(selectedDate), null);
       
      	AttendanceDatabase logsDb=new AttendanceDatabase(this, "AttendanceLogs");
      	// The rows are reloaded from the database on each start, so returning to the screen picks
      	// up newly synced logs.
      	logItems=logsDb.getAttendanceByDate(selectedDate,"");
      	logsDb.close2();
      	
      	AttendanceDatabase userDb=new AttendanceDatabase(this, "UserPass");      	
      	logAdapter=new AttendanceRowAdapter(this, logItems,R.layout.onelogdate,
      			new String[] {"CourseName", "Period","Present", "Absent"},
      			new int[] {R.id.Course, R.id.Period,R.id.Present, R.id.Absent});
      	
      	// An empty "ActualName" in the "UserPass" database means no one is logged in; otherwise
      	// the message appears only when the day has no rows.
      	if(userDb.getValue("ActualName").length()>0){
      		if(logAdapter.isEmpty()){
      			messageView.setVisibility(TextView.VISIBLE);
			 	messageView.setText(" NO CLASSES MARKED ON THIS DAY ");
      		}
      		else messageView.setVisibility(TextView.GONE); 
      	}
 		else{ 			
 			messageView.setText(" LOGIN FIRST ");
 			messageView.setVisibility(TextView.VISIBLE);
 		}
	    userDb.close2();
	    
	    getListView().setTextFilterEnabled(true);	    	    
	    setListAdapter(logAdapter);	
	
	}
	@Override
    public void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this);
    }
}
