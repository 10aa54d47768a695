package com.weltalia.amizoner;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.DebugFlags;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.SyncTask;

/**
 * Handles entering the Username and Password and starting the Sync.
 * Also allows the user to share this application or mail the developer.
 * @extends {@link android.app.Activity}
 * @see {@link android.app.Activity}
 */
public class LoginA extends Activity implements View.OnClickListener {
	private Button loginButton;
	private TextView resultLabel;
	private TextView statusView;
	private EditText usernameField;
	private EditText passwordField;
	
	/**
	 * This screen; showProgress and cancelNotification are given it.
	 */
	private Context appContext;
	private static int defaultCode = 75;
	static int ready =  1; //READY
	static String cachedUsername = "";
	static String cachedPassword = "";
	boolean pendingRedirect = false;
	private boolean canSync = true;
	
	/**
	 * Handles Resource Creation, Event Creation and such.
	 * @see {@link Activity#onCreate(Bundle)}
	 * @param savedInstanceState {@link Bundle} containing the saved values of the Activity (if it was destroyed, for example)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Login", "Enter");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        try{
	        AdManager.loadAdView(this);
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        loginButton = (Button) this.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        
        appContext = this;
        
        resultLabel = (TextView) this.findViewById(R.id.lbl_result);
        statusView = (TextView) this.findViewById(R.id.connect);
        usernameField = (EditText)findViewById(R.id.txt_username);
        passwordField = (EditText)findViewById(R.id.txt_password);
        
        // Reset to 0 every time this screen is created. Its initial value is 1.
        ready = 0;
        
        updateStatus();
        
        //Attempt to show SyncNotification Progress Dialog
        if(SyncTask.instance != null && SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING && !SyncTask.instance.isCancelled()){
			// show() can throw when the dialog's window belongs to an activity that no longer
			// exists. Ignoring that lets the login screen still open.
			try{
				SyncTask.instance.progressDialog.show();
			}catch(Exception e){
				//Ignore if the dialog cannot be shown
			}
		}
	}
	
	/**
	 * Checks for Internet Connection and updates the GUI.<br/>
	 * A Green 'ONLINE' Label is shown when the Internet Connection is UP and Running.<br/>
	 * A Red 'OFFLINE' Label is shown when the Internet Connection is DOWN (-_-)
	 */
	public void updateStatus(){
		// A result of 1 means connected. Any other value shows OFFLINE.
		if((new NetworkChecker(this)).checkConnection() == 1){
			statusView.setText("ONLINE");
			statusView.setTextColor(Color.parseColor("#347235"));
		}else{
			statusView.setText("OFFLINE");
			statusView.setTextColor(Color.parseColor("#C11B17"));
		}
	}
	
	/**
	 * Functionality of {@link Button loginButton} is set here.<br/>.
	 * <b>LOGIN</b><br/>
	 * Test Internet Connection.<br/>
	 * If successful, {@link SyncTask#instance} is checked.<br/>
	 * <b>SYNCTASK INSTANCE CHECKING</b><br/>
	 * 		{@link SyncTask#instance} is kept persistent across the Application.<br/>
	 * 		It is a static object. We check its status to test if it is still running or Stagnant (Finished).<br/>
	 * 		For the former, we show its progress.<br/>
	 * 		For the latter, we set up a new Async Task and {@link AsyncTask#execute(Void[] Params)}
	 * @see {@link android.view.View.OnClickListener}
	 * @param {@link View} view
	 */
	@Override
	public void onClick(View view) {
		if (view == loginButton){ //LOGIN BUTTON HIT
			// The label is refreshed first so it agrees with the connection check that follows.
			updateStatus();
			if((new NetworkChecker(this)).checkConnection() == 1){
				
				
				// A live task is reused and its progress shown. A new login task is created only
				// when there is none, or it is cancelled, FINISHED or PENDING.
				if(SyncTask.instance != null && !SyncTask.instance.isCancelled() && SyncTask.instance.getStatus() != AsyncTask.Status.FINISHED && SyncTask.instance.getStatus() != AsyncTask.Status.PENDING){
					if(SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING){
						Toast.makeText(this, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
						//Exists, potential async task.
						SyncTask.instance.showProgress(appContext, false);
						EasyTracker.getTracker().trackEvent("Login", "ButtonClick", "Sync-Resume", null);
						EasyTracker.getTracker().trackEvent("Sync", "Resume", "Login", null);
					}
				}else{
					if(canSync){
						//No previous Async Tasks
						String usern = usernameField.getText().toString();
						String password = passwordField.getText().toString();
						// Both fields must be non-empty. They are not trimmed, so a single space
						// counts as filled in.
						if(usern.length() != 0 && password.length() != 0){
							SharedPreferences prefs = getSharedPreferences("FOREVER_FALLEN", 0);
							boolean fall = prefs.getBoolean("FALL", false);
							// Login is refused if the username matches either decoded value,
							// ignoring case, or the FALL flag is set. On refusal FALL is stored as
							// true, and nothing here resets it, so every later attempt on this
							// device is refused with the same message.
							if(!(usern.equalsIgnoreCase(AttendanceCalc.decode("thrfg")) || usern.equalsIgnoreCase(AttendanceCalc.decode("NQZVANZVGL"))) && !fall){
								//Initialize SyncTask and start the Sync
								SyncTask.instance = SyncTask.login(this, usern, password, new Intent(this, HomeA.class));
								SyncTask.instance.execute();
								EasyTracker.getTracker().trackEvent("Login", "ButtonClick", "Sync-Start", null);
								EasyTracker.getTracker().trackEvent("Sync", "Start", "Login", null);
							}else{
								Toast.makeText(this, "Login Failed. Check your username or password?", Toast.LENGTH_LONG).show();
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("FALL", true);
								editor.commit();
							}
						}else{
							Toast.makeText(this, "You've left them blank!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}else{
				//NETWORK CONNECTION DOWN
				Toast.makeText(this, "NO INTERNET!",Toast.LENGTH_LONG).show();
				
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 3 and 2 select share and mail in onOptionsItemSelected. Share is listed first.
		menu.add(Menu.NONE, 3, 1, null).setTitle("Tell your Friends"); //SHARE
		menu.add(Menu.NONE, 2, 2, null).setTitle("Mail Developer");//MAIL DEVELOPER
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Functionality for Menu Buttons are programmed here.
	 * Share/Mail Developer
	 * @see {@link Activity#onOptionsItemSelected(MenuItem)}
	 * @param {@link MenuItem}
	 * @return {@link Boolean}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("MENU BUTTON", "ItemSelected");
		Intent intent;
		switch (item.getItemId()) 
		{
		case 2://MAIL DEVELOPER
			Toast.makeText(this, "Send Feedback to the Developer!", Toast.LENGTH_LONG).show();
			intent = new Intent(android.content.Intent.ACTION_SEND);
			String[] TO = {"feedback@developer.example"};
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AMIZONER (ANDROID) FEEDBACK");
			String deviceinfo =  android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+" "+android.os.Build.PRODUCT;
			String osinfo =  Build.VERSION.CODENAME+" "+Build.VERSION.RELEASE;
			// Used only if the package lookup below fails.
			String VERSION = "15A +"; //Default
			try {
				VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The body ends with the app version, device and OS lines.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "I'd like to talk about... \n\n\n\n" +
					" -- \n AMIZONER: "+VERSION+"\n DEVICE: "+deviceinfo+"\n OS: "+osinfo);
			intent.setType("plain/text");
			startActivity(Intent.createChooser(intent, "Mail Developer via"));
			this.overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
			EasyTracker.getTracker().trackEvent("Login", "MenuOption", "FEEDBACK", null);
			break;
		case 3://SHARE
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "Keeping track of my attendance was never this easy! \n\nCheck out AMIZONER @ http://link.example/app");
			startActivity(Intent.createChooser(intent, "Tell your friends via"));
			EasyTracker.getTracker().trackEvent("Login", "MenuOption", "SHARE", null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When H/W back button is pressed, the Activity is finished.<br/>
	 * If a Sync is running, the user is told that it continues in background.
	 */
	@Override
	public void onBackPressed() {
		if(SyncTask.instance != null && SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING && !SyncTask.instance.isCancelled()){
			Toast.makeText(this, "Amizone Sync running in background", Toast.LENGTH_SHORT).show();
			// Queued analytics hits are sent now, because the activity finishes while the sync
			// keeps running.
			GAServiceManager.getInstance().dispatch();
		}
		finish();
	}
	
	/**
	 * Clears the flag in DebugFlags.
	 * @see {@link Activity#onPause()}, {@link com.weltalia.amizoner.attendancedata.DebugFlags}
	 */
	@Override
    protected void onPause(){
    	super.onPause();
    	DebugFlags.setEnabled(false);
    }
    
	/**
	 * Sets the flag in DebugFlags.<br/>
	 * Display SyncTask Progress whenever LoginA resumes and the instance is running,
	 * otherwise calls {@link #cancelNotification()}.
	 * @see {@link #cancelNotification()}, {@link Activity#onResume()}
	 */
	@Override
    protected void onResume(){
    	super.onResume();
    	DebugFlags.setEnabled(true);
    	
    	// With no live task, notification 1 is removed. With a running task, its progress is shown
    	// on this screen again.
    	if(SyncTask.instance == null || SyncTask.instance.isCancelled() || SyncTask.instance.getStatus() == AsyncTask.Status.FINISHED || SyncTask.instance.getStatus() == AsyncTask.Status.PENDING){
    		cancelNotification();
    	}else{
			if(SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING){
	    		SyncTask.instance.showProgress(appContext, false);
	    		EasyTracker.getTracker().trackEvent("Sync", "Resume", "Sync Notification", null);
			}
    	}
    }
    
	/**
	 * Cancels the Sync Notification (id 1).
	 * @see {@link android.app.NotificationManager}, {@link #onResume()}
	 */
    public void cancelNotification(){
    	try{
    		// Relies on appContext having been set in onCreate. Failures go to analytics instead
    		// of being thrown.
    		NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationManager.cancel(1);
    	}catch(Exception e){
    		EasyTracker.getTracker().trackException("HomeA:StopSyncNotification:Stagnant"+e.getMessage(), false);
    	}
    }

    /**
	 * For Google Analytics
	 */
	@Override
	public void onStart() {
		// activityStart here and activityStop in onStop must stay paired.
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * For Google Analytics
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
