/*
 * Drives the app's home screen. onCreate wires the main layout's buttons and two reusable dialogs
 * (about and sync) to the shared onClick dispatcher or to inline listeners. It then fills in the
 * user's name, the last-sync time and a colour-coded attendance status from the local
 * AttendanceDatabase. Syncs go through the process-wide SyncTask.instance and auto-sync through
 * AutoSyncManager.instance, and each sync entry point checks the task's status first, so a running
 * sync is resumed rather than started again. ParseConfig values drive the update prompt, the
 * developer-message banner and the exit toast, while the lifecycle callbacks record this activity
 * under the lastActivity preference.
 */
package com.weltalia.amizoner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.weltalia.amizoner.attendancedata.DateTextUtils;
import com.weltalia.amizoner.attendancedata.DebugFlags;
import com.weltalia.amizoner.attendancedata.Hashing;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.gcm.AutoSyncManager;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.SyncTask;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * Home activity; every Button built here, including those inside aboutDialog, is routed to
 * onClick(View), which tells them apart by reference comparison against the fields below.
 */
@SuppressLint("DefaultLocale") 
public class HomeA extends Activity implements View.OnClickListener{
	/**
	 * Shows how long ago the last sync happened; it is filled only when a stored user name is
	 * found.
	 */
	private TextView resultText;
	/**
	 * lastUpdated holds the trimmed LastUpdated value from the database and feeds
	 * updateAttendanceStatus. statusMessage is read by the status image's click listener only when
	 * the image is clicked, so it always shows the latest computed message.
	 */
	String lastUpdated,statusMessage, actualName="";
	private Button loginButton,logoutButton,feedbackButton,myCoursesButton,attendanceLogsButton,timeTableButton
							,noticesButton,downloadsButton, devMsgButton,fbLikeButton,tweetButton
							,mailDevButton,amizoneButton,shareButton;
	private ImageButton aboutButton;
	private TextView connectionText, welcomeText;
	private ImageView statusImage;
	Animation spinAnimation;
	/**
	 * Static and set to this activity in onCreate; the listeners, dialogs and database helpers in
	 * this class all use it as their Context.
	 */
	private static Context appContext;
	private Dialog aboutDialog,syncDialog;
	private ToggleButton autoSyncToggle;
	/**
	 * Static, so the chosen threshold outlives this activity instance. It starts at 75, is
	 * overwritten from the stored ThresholdPercent in loadUserInfo, and must match one of the
	 * spinner values for getPosition to find it.
	 */
	private static int thresholdPercent=75;
	static int defaultThresholdPosition;
	/**
	 * Static counter, so the slide-up intro animation plays only on the first onCreate in the
	 * process, not on later returns to the home screen.
	 */
	static int introAnimationCount=0;
	private InterstitialAd interstitialAd;
    private boolean resumeHandled = false;
    Toast exitToast;

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The logo is shown only when the screen-size bits of screenLayout, taken with
		// SCREENLAYOUT_SIZE_MASK, are LARGE or XLARGE; any failure just leaves the view as the
		// layout defines it.
		Log.d("Home", "Enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_oli);  
		loginButton = (Button) this.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this); 
		appContext = this;
		
		try {
			ImageView imageLogo=(ImageView) this.findViewById(R.id.logo);
			if((appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE
					|| (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				imageLogo.setVisibility(View.VISIBLE);
			}
			else {
				imageLogo.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		
		try {
			AdManager.loadAdView(HomeA.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// The first-run key includes the version name, so each new version name gets its own flag,
		// for example FirstTime_2.1. Auto-sync registration is therefore attempted once per
		// version.
		SharedPreferences justCameIn=HomeA.this.getSharedPreferences("JustCameIn", MODE_PRIVATE);
		// Defaults stay in place if the package lookup fails: versionCode 0 and versionName "0".
		int vCode=0;
		String vName="0";
		try {
			PackageInfo packageInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			vName=packageInfo.versionName;
			vCode=packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
		String FIRSTIME="FirstTime_"+vName;
		if(justCameIn.getBoolean(FIRSTIME, true)){
			try {
				// The manager is recreated when it was built for a different context, so that any
				// dialogs it shows attach to this activity.
				if(AutoSyncManager.instance == null || AutoSyncManager.instance.dialogContext != appContext){
					AutoSyncManager.instance = AutoSyncManager.create(appContext);}
				NetworkChecker net=new NetworkChecker(appContext);
				if(net.checkConnection() == 1){
					if(AutoSyncManager.instance.isRegistered() == false){
						AutoSyncManager.instance.enable(1);
					}
					// The flag is cleared only inside the online branch. An offline launch leaves
					// it true, so the registration is retried on the next onCreate until one
					// launch happens with a connection.
					justCameIn.edit().putBoolean(FIRSTIME, false).commit();
				}
			} catch (Exception e) {
				EasyTracker.getTracker().trackException("HOME:"+FIRSTIME+":"+e.getMessage(), false);
			}
			
		}
		
		
		// These lookups must come before loadUserInfo and updateAttendanceStatus below, which
		// write into these views.
		resultText=(TextView) this.findViewById(R.id.lbl_result);
		statusImage=(ImageView) this.findViewById(R.id.status_image);
		connectionText=(TextView) this.findViewById(R.id.connect);
		logoutButton = (Button) this.findViewById(R.id.logout);
		logoutButton.setOnClickListener(this);
		feedbackButton = (Button) this.findViewById(R.id.feedback);
		feedbackButton.setOnClickListener(this);
		myCoursesButton = (Button) this.findViewById(R.id.MyCourses);
		myCoursesButton.setOnClickListener(this);
		attendanceLogsButton = (Button) this.findViewById(R.id.AttendanceLogs);
		attendanceLogsButton.setOnClickListener(this);
		timeTableButton = (Button) this.findViewById(R.id.TimeTable);
		timeTableButton.setOnClickListener(this);
		noticesButton = (Button) this.findViewById(R.id.AllNotices);
		noticesButton.setOnClickListener(this);
		downloadsButton = (Button) this.findViewById(R.id.AllDownloads);
		downloadsButton.setOnClickListener(this);
		devMsgButton = (Button) this.findViewById(R.id.DevMsg);
		devMsgButton.setOnClickListener(this);
		amizoneButton = (Button) this.findViewById(R.id.Amizone);
		amizoneButton.setOnClickListener(this);
		welcomeText=(TextView) this.findViewById(R.id.welcome);
		if(introAnimationCount==0)
		{
			ScrollView scrollview = (ScrollView) this
					.findViewById(R.id.scrollView1);
			Animation slide = AnimationUtils.loadAnimation(this,
					R.anim.slide_up);
			slide.setRepeatCount(0);
			scrollview.startAnimation(slide);
			introAnimationCount++;
		}
		
		// Order matters: loadUserInfo sets lastUpdated and thresholdPercent, and
		// updateAttendanceStatus reads lastUpdated.
		loadUserInfo();
		updateConnectionStatus();
		updateAttendanceStatus();
		
		// Uses the locally cached config, not a network fetch. If reading the key throws,
		// aUpdateAvailable stays 0 and the installed code is swapped for Hashing.buildNumber.
		ParseConfig config=ParseConfig.getCurrentConfig();
		int aUpdateAvailable = 0,vCodeCurrent=vCode;
		try {
			aUpdateAvailable=config.getInt("aUpdateAvailable", 0);
		} catch (Exception e) {
			vCodeCurrent=Hashing.buildNumber;
			e.printStackTrace();
		}
		SharedPreferences sp=appContext.getSharedPreferences("NewUpdateEnable", MODE_PRIVATE);
		// Example: installed versionCode 30 and aUpdateAvailable 32 turn the label green and read
		// UPDATE. The dialog appears only while NewUpdateAlreadyShown is false, and this file sets
		// it to true right after showing it, so the prompt appears at most once.
		if(vCodeCurrent<aUpdateAvailable){
			TextView rateOrUpdate=(TextView) this.findViewById(R.id.rateorupdate);
			rateOrUpdate.setTextColor(Color.parseColor("#408d42"));
			rateOrUpdate.setText("UPDATE");
			if(sp.getBoolean("NewUpdateAlreadyShown", false)==false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeA.this);
	            builder.setTitle("New Update Available");
	            builder.setMessage(config.getString("aUpdateAvailable_DESC","+ Minor bug Fixes"));
	            builder.setCancelable(true)
	            .setNegativeButton("UPDATE THE APP!", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int id) {
	                         Intent intent = new Intent(Intent.ACTION_VIEW);
	                         intent.setData(Uri.parse("market://details?id=com.weltalia.amizoner"));
	                         startActivity(intent);
	                    }
	            });
	            AlertDialog alert = builder.create();
	            alert.show();
				SharedPreferences.Editor edit= sp.edit();
				edit.putBoolean("NewUpdateAlreadyShown", true).commit();
			}
		}

		// The about dialog is built once and only shown or hidden later, so its buttons can be
		// compared by reference in onClick.
		aboutDialog=new Dialog(appContext);
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setContentView(R.layout.clickabout2);
		aboutDialog.setCancelable(true);
		aboutDialog.setCanceledOnTouchOutside(true);
		shareButton = (Button) aboutDialog.findViewById(R.id.Share);
		shareButton.setOnClickListener(this);
		mailDevButton = (Button) aboutDialog.findViewById(R.id.MailDev);
		mailDevButton.setOnClickListener(this);
		fbLikeButton = (Button) aboutDialog.findViewById(R.id.fblike);
		fbLikeButton.setOnClickListener(this);
		tweetButton = (Button) aboutDialog.findViewById(R.id.tweet);
		tweetButton.setOnClickListener(this);
		
		ImageView toEasterEgg = (ImageView) aboutDialog.findViewById(R.id.LikeASir);
		// Long-pressing the image flips the ad state: when AdManager reports ad-free, ads are
		// shown again, otherwise they are hidden. Returning false lets a normal click still be
		// handled.
		toEasterEgg.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	            Toast.makeText(appContext, "You've found an Easter Egg. Don't you love those?",	Toast.LENGTH_LONG).show();
	            if(AdManager.isAdFree(appContext)==true)
	            	AdManager.showAds(appContext, true);
	            else
	            	AdManager.hideAds(appContext, true);
	            
	            return false;
	        }
	    });
		
		TextView goMW = (TextView) aboutDialog.findViewById(R.id.gomw);
		goMW.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 Intent intent = new Intent(Intent.ACTION_VIEW);
		         intent.setData(Uri.parse("http://developer.example"));
		         startActivity(intent);
						
			}
		});
		
		Button toApps = (Button) aboutDialog.findViewById(R.id.ToApps);
		toApps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
		         intent.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));
		         startActivity(intent);
						
			}
		});
		
		Button toAz = (Button) aboutDialog.findViewById(R.id.ToAZ);
		toAz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
		         intent.setData(Uri.parse("http://app.developer.example"));
		         startActivity(intent);
						
			}
		});
		
		aboutButton=(ImageButton) this.findViewById(R.id.About);
		aboutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					aboutDialog.show();
				}
	});
		
	// The interstitial is requested only when a sync starts in the sync dialog. When it finishes
	// loading, showAdAfterSync(false) displays it only if the sync progress dialog is still
	// visible.
	interstitialAd = new InterstitialAd(this);
	interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
	final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
	
    interstitialAd.setAdListener(new AdListener() {
    	
    	@Override
    	public void onAdLoaded() {
    	 showAdAfterSync(false);
    	}
    	
    	 @Override 
        public void onAdClosed() {
        }
    	
    });
	
	
		// Offers the manual sync choices plus the auto-sync toggle. It is shown from the login
		// button's branch of onClick after prepareAutoSyncToggle has set the toggle's state.
		syncDialog=new Dialog(appContext);
		syncDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		syncDialog.setContentView(R.layout.clicksync);
		syncDialog.setCancelable(true);
		syncDialog.setCanceledOnTouchOutside(true);
		
		ImageButton partialSyncButton=(ImageButton) syncDialog.findViewById(R.id.PartialSync);
		partialSyncButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Offline case: closes the dialog, toasts and returns before any sync is created.
				NetworkChecker net=new NetworkChecker(appContext);
			   	if(net.checkConnection() == 1){
			   		//START SYNC
			   	}
			   	else{
			   		try {
			   			syncDialog.dismiss();
						Toast.makeText(appContext, "NO INTERNET!", Toast.LENGTH_SHORT).show();
						return;
					} catch (Exception e) {
					}
			   	}
			   	
			   	// A new task is created whenever there is none or the previous one is cancelled,
			   	// finished or still pending. An AsyncTask instance can be executed only once, so
			   	// reusing a finished one is not possible.
			   	if(SyncTask.instance == null || SyncTask.instance.isCancelled() 
						|| (SyncTask.instance.getStatus() == Status.FINISHED) || (SyncTask.instance.getStatus() == Status.PENDING)){
					interstitialAd.loadAd(adRequestBuilder.build());
					// The ad request is issued just before the sync starts, so onAdLoaded can find
					// the sync's progress dialog showing.
					SyncTask.instance=SyncTask.create(appContext,4); //PARTIAL SYNC
					SyncTask.instance.execute();
					EasyTracker.getTracker().trackEvent("Sync", "ChooseSync", "Partial", null);
				}
				else if( SyncTask.instance.getStatus() == Status.RUNNING){
					Toast.makeText(appContext, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
					SyncTask.instance.showProgress(appContext, false);
					showAdAfterSync(true);
					EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Sync-Resume", null);
					EasyTracker.getTracker().trackEvent("Sync", "Resume", "Home", null);
				}
			   	// Runs on both branches so the choice dialog always closes; dismiss failures are
			   	// ignored.
			   	try {
					syncDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		

		// Mirrors the partial-sync handler above; only the mode passed to SyncTask.create and the
		// tracked label differ.
		ImageButton completeSyncButton=(ImageButton) syncDialog.findViewById(R.id.CompleteSync);
		completeSyncButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NetworkChecker net=new NetworkChecker(appContext);
			   	if(net.checkConnection() == 1){
			   		//START SYNC
			   	}
			   	else{
			   		try {
			   			syncDialog.dismiss();
						Toast.makeText(appContext, "NO INTERNET!", Toast.LENGTH_SHORT).show();
						return;
					} catch (Exception e) {
					}
			   	}
			   	
			   	if(SyncTask.instance == null || SyncTask.instance.isCancelled() 
						|| (SyncTask.instance.getStatus() == Status.FINISHED) || (SyncTask.instance.getStatus() == Status.PENDING)){
					interstitialAd.loadAd(adRequestBuilder.build());
			   		SyncTask.instance=SyncTask.create(appContext,2); //COMPLETE SYNC
					SyncTask.instance.execute();
					EasyTracker.getTracker().trackEvent("Sync", "ChooseSync", "Complete", null);
				}
				else if( SyncTask.instance.getStatus() == Status.RUNNING){
					Toast.makeText(appContext, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
					SyncTask.instance.showProgress(appContext, false);
					showAdAfterSync(true);
					EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Sync-Resume", null);
					EasyTracker.getTracker().trackEvent("Sync", "Resume", "Home", null);
				}
					
				try {
					syncDialog.dismiss();
				} catch (Exception e) {
				}
				
			}
		});
		
		
		autoSyncToggle=(ToggleButton) syncDialog.findViewById(R.id.AStoggle);
		
		// Played on the login, logout and feedback buttons as press feedback; a repeat count of 1
		// means it runs twice.
		spinAnimation = AnimationUtils.loadAnimation(this,R.anim.spin);
		spinAnimation.setRepeatCount(1);
		
		final Spinner spinner = (Spinner) (this.findViewById(R.id.TPercent));
		// Example: with thresholdPercent at 90 from the database, getPosition returns 3 and the
		// spinner opens on 90. ArrayAdapter.getPosition returns -1 for a value not in this list.
		final Integer[] thresholds = { 75, 80, 85, 90, 95 };
		ArrayAdapter<Integer> thresholdAdapter=new ArrayAdapter<Integer>(this, R.layout.myspinner, thresholds);
		spinner.setAdapter(thresholdAdapter);
		defaultThresholdPosition=thresholdAdapter.getPosition(thresholdPercent);
		spinner.setSelection(defaultThresholdPosition);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		    {
		    	int p=spinner.getSelectedItemPosition();
		    	AttendanceDatabase DB=new AttendanceDatabase(appContext, "UserPass");
		    	if(DB.tableExists() && DB.getValue("ThresholdPercent") != ""){
			    	int t = 75; 
					try {
						t=thresholdPercent;
						thresholdPercent=thresholds[p];
						DB.updateField("ThresholdPercent", String.valueOf(thresholdPercent));
			    	} catch (Exception e) {
			    		thresholdPercent = t;	
			    	}
					EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Target%", (long)thresholdPercent);
		    	}
				else {
					// With no logged-in data, the spinner is pushed back to the default position
					// and the user is told to log in. The position check stops this toast from
					// firing when the default is the one being selected.
					if(spinner.getSelectedItemPosition() != defaultThresholdPosition){
						spinner.setSelection(defaultThresholdPosition);
						Toast.makeText(appContext, "Login In First. ", Toast.LENGTH_LONG).show();
					}
				}
		    	// The database is closed on both branches; tileBackground then re-applies the
		    	// repeat tiling to the spinner's bitmap background.
		    	DB.close2();
		    	tileBackground(spinner);
		    }

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
	
		// Same view as devMsgButton: the banner text is filled here, and clicking it opens the
		// full-message dialog in onClick.
		final TextView devMsgView=(TextView) this.findViewById(R.id.DevMsg);
		final LinearLayout devMsgLayout = (LinearLayout) this.findViewById(R.id.AMessage);
		devMsgLayout.setVisibility(View.GONE);
		// Fetches fresh config in the background. On error, the callback falls back to the cached
		// config rather than leaving the banner unset.
		ParseConfig.getInBackground(new ConfigCallback() {
			@Override
			public void done(ParseConfig config, ParseException e) {
				if (e != null) {
					config = ParseConfig.getCurrentConfig();
				}
				
				try {
					if(config.getBoolean("aDevMessage_OK")==true){
						String msg=config.getString("aDevMessage_MSG");
						System.out.println(msg);
						// Messages of four characters or fewer keep the banner hidden. The
						// aDevMessage_Green flag picks the green or the red background.
						if(msg.length()>4){	
							devMsgLayout.setVisibility(View.VISIBLE);
							devMsgView.setText(Html.fromHtml(msg));
							if(config.getBoolean("aDevMessage_Green")==true){
								devMsgView.setBackgroundDrawable(getResources().getDrawable( R.drawable.devmsg_g));
							}
							else{	devMsgView.setBackgroundDrawable(getResources().getDrawable( R.drawable.devmsg_r));}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Colours the label by NetworkChecker.checkConnection(): a result of 1 is shown as ONLINE in
	 * green, any other value as OFFLINE in red.
	 */
	public void updateConnectionStatus(){
		NetworkChecker net=new NetworkChecker(this);		
		if(net.checkConnection() == 1) {
			connectionText.setText("ONLINE");
			connectionText.setTextColor(Color.parseColor("#347235"));
		}
        else {
        	connectionText.setText("OFFLINE");
			connectionText.setTextColor(Color.parseColor("#C11B17"));
        }
	}
	
	/**
	 * Picks one of three status images from lastUpdated. Yellow means the last sync was not today.
	 * Green means the AttendanceLogs table reports no absences on the sync date and on the day
	 * before it. Red means any absence on those two days. Any exception, for example from a
	 * missing date, falls back to yellow with "Status Unknown!".
	 */
	public void updateAttendanceStatus(){
		DateTextUtils dtu = new DateTextUtils();
		AttendanceDatabase ALogs = new AttendanceDatabase(appContext,"AttendanceLogs");
		try {
			if(dtu.isSameDay(lastUpdated) == false) {//YELLOW
				statusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_y));
				statusMessage="NOT SYNCED TODAY!";
			}
			else {
				// shiftDate offsets of 0 and -1 give the two-day window named by the 48-hour
				// messages.
				if(ALogs.hasNoAbsences(dtu.shiftDate(lastUpdated, 0)) == true &&
						ALogs.hasNoAbsences(dtu.shiftDate(lastUpdated, -1))==true) {
					statusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_g));
					statusMessage="Present within 48 Hours!";
				}
				else {
					//RED
					statusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_r));
					statusMessage="Absent within 48 Hours!";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
 			//YELLOW - Something damn wrong just happened!
 			statusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_y));
 			statusMessage="Status Unknown!";
		}
		// The listener is reattached on every call. It reads statusMessage at click time, so it
		// always reflects the latest status.
		statusImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Toast.makeText(appContext, statusMessage,	Toast.LENGTH_SHORT).show();
			}
		});
		
		ALogs.close2();
	}

	/**
	 * Syncs the toggle with the current registration state and then installs the real listener. It
	 * must run before each syncDialog.show(), because the toggle's state is set only here.
	 */
	void prepareAutoSyncToggle(){
		// Detach the listener while the initial state is set
		autoSyncToggle.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			}
		});
		if(AutoSyncManager.instance == null){
			AutoSyncManager.instance = AutoSyncManager.create(appContext);
		}
		if(AutoSyncManager.instance.isRegistered() == true){
			autoSyncToggle.setChecked(true);
		}
		else {
			autoSyncToggle.setChecked(false);
		}
		
		autoSyncToggle.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton c, boolean b) {
				// Offline only closes the dialog and toasts; unlike the sync buttons, it does not
				// return, so the enable or disable below still runs.
				NetworkChecker net=new NetworkChecker(appContext);
			   	if(net.checkConnection() == 1){
			   		//START AUTO SYNC
			   	}
			   	else{
			   		try {
			   			syncDialog.dismiss();
						Toast.makeText(appContext, "NO INTERNET!", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}
			   	}
			   	if(AutoSyncManager.instance == null || AutoSyncManager.instance.dialogContext != appContext){
					AutoSyncManager.instance = AutoSyncManager.create(appContext);
				}
				// Turning the toggle off disables auto-sync only when GCMRegistrar reports this
				// device registered on the server. Turning it on always calls enable(1).
				if(c.isChecked() == false){
					if( GCMRegistrar.isRegisteredOnServer(appContext) == true){
						AutoSyncManager.instance.disable(1);
					}
				}
				else{
					//Enable GCM
					AutoSyncManager.instance.enable(1);
				}
				EasyTracker.getTracker().trackEvent("Sync", "ChooseSync", "EnableOrDisableAuto", null);
				try {
					syncDialog.dismiss();
				} catch (Exception e) {
				}
				
			}
		});
			
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) 
	{
		// Sync entry point. Online with no active sync, it opens the sync-choice dialog. With a
		// sync running, it re-shows that sync's progress. Offline, it only toasts.
		if(v == loginButton)
		{
			loginButton.startAnimation(spinAnimation);
			updateConnectionStatus();
			NetworkChecker net=new NetworkChecker(this);
			if(net.checkConnection() == 1) {
				
				if(SyncTask.instance == null || SyncTask.instance.isCancelled() 
					|| (SyncTask.instance.getStatus() == Status.FINISHED) || (SyncTask.instance.getStatus() == Status.PENDING)){
					//SHOW SYNC DIALOG [AUTOSYNC + NORMAL/COMPLETE/PARTIALSYNC]
					if(AutoSyncManager.instance == null)
						AutoSyncManager.instance = AutoSyncManager.create(appContext);
					prepareAutoSyncToggle();
					syncDialog.show();
					EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Sync-Start", null);
					EasyTracker.getTracker().trackEvent("Sync", "Start", "Home", null);
				}
				else if( SyncTask.instance.getStatus() == Status.RUNNING){
					Toast.makeText(this, "Sync Already in Progress", Toast.LENGTH_SHORT).show();
					SyncTask.instance.showProgress(appContext, false);
					EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Sync-Resume", null);
					EasyTracker.getTracker().trackEvent("Sync", "Resume", "Home", null);
				}

			} else {			
				Toast.makeText(this, "NO INTERNET!", Toast.LENGTH_LONG).show();
			}
		}
		else if(v == myCoursesButton)
		{
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "MyCourses", null);
			Intent intent = new Intent(this, MyCoursesA.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
		}
		else if(v ==  attendanceLogsButton)
		{
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Attendance", null);
			Intent intent = new Intent(this, AttendanceLogsA.class);
			// An empty Date extra is passed; the meaning of that value is up to the receiving
			// screen.
			intent.putExtra("Date", "");
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
		}
		else if(v == timeTableButton)
		{
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "TimeTable", null);
			Intent intent = new Intent(this, TimeTableA.class);
			intent.putExtra("Day", "");
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
		}
		else if(v == noticesButton)
		{
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Notices", null);
			Intent intent = new Intent(this, NoticesA.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
		}
		else if(v == downloadsButton)
		{
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Downloads", null);
			Intent intent = new Intent(this, DownloadsA.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
		}
		else if(v == devMsgButton)
		{
			EasyTracker.getTracker().trackEvent("Home","ButtonClick", "DevMsg Click", null);

			// Built fresh on each click from the cached config, so it shows the same message as
			// the banner unless the background fetch has updated it since.
			final Dialog devMsgDialog=new Dialog(appContext);
			devMsgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			devMsgDialog.setContentView(R.layout.click_devmsg);
			devMsgDialog.setCancelable(true);
			devMsgDialog.setCanceledOnTouchOutside(true);
			
			final ParseConfig devMsgConfig=ParseConfig.getCurrentConfig();
			String devMsgText=devMsgConfig.getString("aDevMessage_MSG");
			TextView devMessageView=(TextView) devMsgDialog.findViewById(R.id.DevMessage);
			
			devMessageView.setText(Html.fromHtml(devMsgText));
			// SafeLinkMovement makes links in the HTML message clickable and turns a failed link
			// open into a toast instead of an exception.
			devMessageView.setMovementMethod(new SafeLinkMovement());
			
			Button no=(Button) devMsgDialog.findViewById(R.id.NO);
			no.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String url;
					try {
						url=devMsgConfig.getString("aDevMessage_LINK");
						if(url != null && url.length()>2){
							
							if ( !(url.startsWith("http://")) && !(url.startsWith("https://")) ){
								url = "http://" + url;
							}
						
							Intent goToSite = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					        startActivity(goToSite);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						devMsgDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			});
		
			devMsgDialog.show();
		}
		else if(v == logoutButton)
		{
			EasyTracker.getTracker().trackEvent("Home","ButtonClick", "LogOut",	null);

			logoutButton.startAnimation(spinAnimation);
			updateConnectionStatus();
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle("Are you sure?");
            builder.setMessage("Network Status: "+connectionText.getText());
            builder.setCancelable(true)
                   .setPositiveButton("Yes, Log Out!", new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int id) {
        					// A running sync is cancelled first. After cancel(true),
        					// AsyncTask.isCancelled() returns true, so the reset branch below can
        					// proceed in the same click.
        					if(SyncTask.instance != null && (SyncTask.instance.getStatus() == Status.RUNNING) 
    							&& SyncTask.instance.isCancelled() == false) {
    								SyncTask.instance.cancel(true);	
    					    }
        					AttendanceDatabase DB=new AttendanceDatabase();
        					if(SyncTask.instance == null || SyncTask.instance.isCancelled() 
    								|| (SyncTask.instance.getStatus() == Status.FINISHED) || (SyncTask.instance.getStatus() == Status.PENDING)){
        						// Logging out clears the local database, sets
        						// NoticesA.autoRetrieve, and replaces this screen with LoginA. If
        						// a sync is still active, nothing is cleared and the user is asked
        						// to wait.
        						DB.resetDatabase(appContext);
        						NoticesA.autoRetrieve=true;
        						Toast.makeText(appContext, "Successfully Logged Out.", Toast.LENGTH_LONG).show();
        						Intent myIntent = new Intent(appContext, LoginA.class);
    							startActivity(myIntent);
    							finish();
    					    }
    					    else {Toast.makeText(appContext, "Please wait until Sync has finished.", Toast.LENGTH_LONG).show();}
    					    DB.close2();
                            }
                       })
                  .setNegativeButton("No, Go Back.", new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int id){
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();

		}
		else if(v == feedbackButton)
		{
			feedbackButton.startAnimation(spinAnimation);
			EasyTracker.getTracker().trackEvent("Home","ButtonClick", "FeedBack", null);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.weltalia.amizoner"));
			startActivity(intent);
		}
		else if(v == fbLikeButton)
		{
			Toast.makeText(this, "Like AMIZONER on Facebook!", Toast.LENGTH_LONG).show();
			EasyTracker.getTracker().trackEvent("Home","ButtonClick", "FacebookLike", null);

			Intent facebookIntent ;
			try {
				// getPackageInfo throws NameNotFoundException when the app is not installed. The
				// catch then opens the web profile instead, and it also catches a failure of the
				// first startActivity.
				appContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
				facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
				startActivity(facebookIntent);
			} catch (Exception e) {
				facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example"));
				startActivity(facebookIntent);
			}
		}
		else if(v == tweetButton)
		{
			Toast.makeText(this, "Follow us on Twitter!", Toast.LENGTH_LONG).show();
			EasyTracker.getTracker().trackEvent("Home","ButtonClick", "Tweet", null);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://twitter.com/example"));
			startActivity(intent);
		}
		else if(v == mailDevButton)
		{
			Toast.makeText(this, "Send Feedback to the Developer!", Toast.LENGTH_LONG).show();
			EasyTracker.getTracker().trackEvent("Home","ButtonClick", "NextMail", null);
			
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);		
			Intent mailIntent = new Intent(Intent.ACTION_SEND);	
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "AMIZONER (ANDROID) FEEDBACK");
			// The mail body carries the app version, device and OS so the report identifies the
			// setup; "15A +" is used when the version lookup fails.
			String deviceInfo= Build.MANUFACTURER+" " +Build.MODEL +" " +Build.PRODUCT;
			String osInfo=Build.VERSION.CODENAME+" " +Build.VERSION.RELEASE;
			String vName="15A +";
			try {
				vName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} 
			
			mailIntent.putExtra(Intent.EXTRA_TEXT, "I'd like to talk about... \n\n\n\n -- " +"\n AMIZONER: "+vName+ "\n DEVICE: "+deviceInfo+"\n OS: "+osInfo);
			mailIntent.setType("plain/text");
			startActivity(Intent.createChooser(mailIntent, "Mail Developer via"));
					
		}
		else if(v == shareButton)
		{
			Toast.makeText(this, "Tell your Friends! Help us grow.", Toast.LENGTH_LONG).show();
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,"I'm using @AMIZONER (for Amity Students)! Awesome app to keep track of attendance and more. \nCheck it out @ http://link.example");
			startActivity(Intent.createChooser(shareIntent, "Tell your friends via"));
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "Share", null);
		}
		else if(v == amizoneButton)
		{
			EasyTracker.getTracker().trackEvent("Home", "ButtonClick", "AmizoneLogin", null);
			// Unlike the other navigation buttons, this one does not call finish(), so Back from
			// WebViewA returns here.
			Intent i=new Intent(HomeA.this, WebViewA.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);
		}

	}
	
	/**
	 * Reads the user record from the UserPass table. The welcome text and the relative last-sync
	 * time are set only when ActualName is present, and the stored threshold overrides the static
	 * default.
	 */
	public void loadUserInfo(){
		
		AttendanceDatabase DB=new AttendanceDatabase(this, "UserPass");
		DateTextUtils textUtils =new DateTextUtils();
		actualName=DB.getValue("ActualName");
		if(actualName != ""){
			
			// The leading underscore gives substringBetween a fixed start marker for the first
			// word. If the result is under four characters, the text between the first two spaces
			// of the name is used instead.
			String markedName="_"+DB.getValue("ActualName");
			String firstName;		
			firstName =textUtils.substringBetween(markedName, "_", " ");
			
			if(firstName.length()<4){
				firstName =textUtils.substringBetween(DB.getValue("ActualName"), " ", " ");
			}
			
			welcomeText.setText(" @"+firstName);
			long lastUpdatedMillis=textUtils.parseDateTimeMillis(DB.getValue("LastUpdated"));
			// getRelativeTimeSpanString turns the stored timestamp into text relative to now, such
			// as "2 hours ago".
			resultText.setText(DateUtils.getRelativeTimeSpanString(lastUpdatedMillis));
			lastUpdated=DB.getValue("LastUpdated").trim();
	    	}
		
		String thr=DB.getValue("ThresholdPercent");
    	if(thr != ""){
    			// Integer.parseInt throws NumberFormatException for a non-numeric stored value,
    			// and nothing here catches it.
    			thresholdPercent=Integer.parseInt(thr.trim());
    	}
    	DB.close2();
		
	}
	
	/**
	 * Only BitmapDrawable backgrounds are tiled; other drawable types are left unchanged. mutate()
	 * gives this view its own drawable state, so the tile mode does not spread to other views that
	 * share the same resource.
	 */
	public static void tileBackground(View view)
	{
	    Drawable drawable=view.getBackground();
	    if(drawable instanceof BitmapDrawable)
	    {
	        BitmapDrawable bmp=(BitmapDrawable) drawable;
	        bmp.mutate();
	        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    }
	   
	   
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Item ids 3 and 2 are the values that onOptionsItemSelected switches on; the third
			// argument sets the menu order.
			menu.add(Menu.NONE,3,1, null).setTitle("Tell your Friends");
			menu.add(Menu.NONE,2,2, null).setTitle("Mail Developer");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("MENU BUTTON", "ItemSelected");
		switch (item.getItemId()) {
		// Same mail composition as the mailDevButton branch of onClick, reached from the options
		// menu instead.
		case 2:
			Toast.makeText(this, "Send Feedback to the Developer!", Toast.LENGTH_LONG).show();
			overridePendingTransition(R.anim.slide_up, R.anim.slide_up_follow);		
			Intent mailIntent = new Intent(Intent.ACTION_SEND);	
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "AMIZONER (ANDROID) FEEDBACK");
			String deviceInfo= Build.MANUFACTURER+" " +Build.MODEL +" " +Build.PRODUCT;
			String osInfo=Build.VERSION.CODENAME+" " +Build.VERSION.RELEASE;
			String vName="15A +";
			try {
				vName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} 
			
			mailIntent.putExtra(Intent.EXTRA_TEXT, "I'd like to talk about... \n\n\n\n -- " +"\n AMIZONER: "+vName+ "\n DEVICE: "+deviceInfo+"\n OS: "+osInfo);
			mailIntent.setType("plain/text");
			startActivity(Intent.createChooser(mailIntent, "Mail Developer via"));
			EasyTracker.getTracker().trackEvent("Home", "MenuOption", "FEEDBACK", null);
			break;
		case 3:
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Keeping track of my attendance was never this easy! \n\nCheck out AMIZONER @ http://link.example");
			startActivity(Intent.createChooser(shareIntent, "Tell your friends via"));
			EasyTracker.getTracker().trackEvent("Home", "MenuOption", "SHARE", null);
			break;
		}
		// Unmatched ids, and the two handled ones, still go to the superclass, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
    	
    		// Clearing TheCurrentActivity removes the lastActivity entry written by onPause and
    		// onResume, marking that the user left deliberately rather than being paused.
    		SharedPreferences sp = getSharedPreferences("TheCurrentActivity",MODE_PRIVATE);
            SharedPreferences.Editor edit= sp.edit();
            edit.clear();
            edit.commit();
            
            if(SyncTask.instance != null && (SyncTask.instance.getStatus() == Status.RUNNING) 
    				&& SyncTask.instance.isCancelled() == false) {
    					//SYNC IS RUNNING IN BACKGROUND - Toast it!     			
    					Toast.makeText(this, "Amizone Sync running in background", Toast.LENGTH_SHORT).show();
    		}
            
    	 	// Pending analytics hits are sent before the activity finishes.
    	 	GAServiceManager.getInstance().dispatch();
    		finish();
    		

    		try {
    			
    			// The exit toast is driven only by cached config values. The defaults are:
    			// disabled, 1000 ms, "Goodbye!" and a count of 1. The count serves only as an
    			// on/off gate here.
    			ParseConfig config=ParseConfig.getCurrentConfig();
    		  	boolean aExitEnable_OK=config.getBoolean("aExitEnable_OK", false);
    			Long aExitEnable_Duration = config.getLong("aExitEnable_Duration", 1000);
    			String htmlString = Html.fromHtml(config.getString("aExitEnable_MSG", "Goodbye!")).toString();
    			int aExitEnableCount = config.getInt("aExitEnable_Count", 1);
    			
    			if ( (aExitEnable_OK == true) && (aExitEnableCount>0) ){
    				//*** Toast Code Starts ***//
    		        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);
    		        View layout = inflater.inflate(R.layout.toast, null);
    		        TextView bold_text=(TextView) layout.findViewById(R.id.txtvdisplay);
    		        bold_text.setText(htmlString);
    		     	exitToast = new Toast(appContext);
    		    	exitToast.setDuration(Toast.LENGTH_SHORT);
    		    	exitToast.setView(layout);
    		    	exitToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
    		    	
    		    	try {
    		    		 
    		    	    // Re-shows the toast on each one-second tick and again at the end, so a
    		    	    // short toast stays visible for about the configured duration. For
    		    	    // example, 3000 ms gives roughly three ticks plus the final show.
    		    	    new CountDownTimer(aExitEnable_Duration, 1000)
    		    	    {
    		    	        public void onTick(long millisUntilFinished) {
    		    		    	 exitToast.show();
    		    		    	
    		    	        }

    		    	        public void onFinish() {
    		    		    	   exitToast.show();
    		    	        }
    		    	    }.start();
    		    	    
    		    	} catch (Exception e) {
    		    		//fallback on showing the toast once, without looping
    		    		exitToast.show();
    		    	}
    		    	//***** Toast Code Ends *******//
    			}
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    	
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// Debug output is switched off whenever this screen is not in the foreground and back on
		// in onResume.
		DebugFlags.setEnabled(false);
		SharedPreferences sp = getSharedPreferences("TheCurrentActivity",MODE_PRIVATE);
     	SharedPreferences.Editor edit= sp.edit();
     	// Records this class as the last screen shown; onBackPressed clears it.
     	edit.putString("lastActivity", getClass().getName());
     	edit.commit();
     	EasyTracker.getTracker().trackEvent("Home", "Pause", "", null);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		resumeHandled = false;
		DebugFlags.setEnabled(true);
		SharedPreferences sp = getSharedPreferences("TheCurrentActivity",MODE_PRIVATE);
     	SharedPreferences.Editor edit= sp.edit();
     	edit.putString("lastActivity", getClass().getName());
     	edit.commit();
     	// A sync started earlier keeps running across activity changes; it is handed this activity
     	// so its dialogs attach to a live window.
     	if((SyncTask.instance != null) && (SyncTask.instance.getStatus() == Status.RUNNING) 
				&& SyncTask.instance.isCancelled() == false){
				SyncTask.instance.setActivityContext(HomeA.this);
        }
     	// When opened from the sync notification: if no sync is active, the notification is stale
     	// and is cancelled. If one is running, its progress is shown again along with any loaded
     	// ad.
     	if(getIntent().getBooleanExtra("FromNotification", false)==true){
			if(SyncTask.instance == null || SyncTask.instance.isCancelled() 
					|| (SyncTask.instance.getStatus() == Status.FINISHED) || (SyncTask.instance.getStatus() == Status.PENDING)){
					//Stagnant Notification. Sync is done. Or was never running. Cancel Notification
					cancelSyncNotification();
			}
			else if( SyncTask.instance.getStatus() == Status.RUNNING){
				SyncTask.instance.showProgress(appContext, false);
				showAdAfterSync(true);
				EasyTracker.getTracker().trackEvent("Sync", "Resume", "Sync Notification", null);
			}
		}
		EasyTracker.getTracker().trackEvent("Home", "Resume", "", null);
	}
    
    @Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);  
	    // Reports the current threshold as the event action on each start, so the chosen
	    // percentage can be counted per session.
	    EasyTracker.getTracker().trackEvent("00TargetPercentage", String.valueOf(thresholdPercent), "", null);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Cancels the notification with id 1. Any failure is reported to analytics rather than thrown.
	 */
	public void cancelSyncNotification(){
		try{
			NotificationManager mNotificationManager = 
				    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the sync notification
				mNotificationManager.cancel(1);
		} catch (Exception e){
			EasyTracker.getTracker().trackException("HomeA:StopSyncNotification:Stagnant"+e.getMessage(), false);

		}
		
	}
	
	/**
	 * Shows the interstitial only when it has loaded and the sync's progress dialog is visible,
	 * dismissing that dialog first. When jaldi is true, the UI thread sleeps 500 ms before the
	 * dismissal. Any exception, including one from a missing SyncTask.instance, is logged and
	 * tracked.
	 */
	void showAdAfterSync(boolean jaldi){
		try {
			if(interstitialAd.isLoaded()) {
				if(SyncTask.instance.progressDialog != null && SyncTask.instance.progressDialog.isShowing()){
					if(jaldi) Thread.sleep(500);
					SyncTask.instance.progressDialog.dismiss();
					Toast.makeText(appContext, "While you wait... Have a look.", Toast.LENGTH_LONG).show();
					interstitialAd.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("InterstitialADS", "Ain't Showing No More!");
			EasyTracker.getTracker().trackException("InterstitalADs:OnResumeSync("+jaldi+"):" + e.getMessage(), false);
		}
	}
	
	/**
	 * Wraps LinkMovementMethod's touch handling. Any exception thrown while handling a touch is
	 * caught, a toast is shown, and true reports the touch as consumed.
	 */
	private class SafeLinkMovement extends LinkMovementMethod
	{
	    @Override
	    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event )
	    {
	        try
	        {
	            return super.onTouchEvent( widget, buffer, event ) ;
	        }
	        catch( Exception ex )
	        {
	            Toast.makeText(appContext, "Could not load link", Toast.LENGTH_SHORT).show() ;
	            return true ;
	        }
	    }
	}
	
}
