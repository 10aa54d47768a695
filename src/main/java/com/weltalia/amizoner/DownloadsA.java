package com.weltalia.amizoner;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltalia.amizoner.attendancedata.DebugFlags;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.util.SyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Activity class displays the stored Download Board items in a list.
 * @extends {@link android.app.ListActivity}
 * @see {@link android.app.ListActivity}
 */
public class DownloadsA extends ListActivity {
	
	/**
	 * Flag to check if Download Retrieval may be started automatically from this activity or not.
	 */
	public static boolean autoStartEnabled = true;
	
	/**
	 * The context of this activity.
	 * Useful when doing anything that needs a Context.
	 */
	Context context;
	
	/**
	 * A string array which stores the URLs of all the Downloads on the Board.<br/>
	 * Used when the user chooses to open the item.<br/>
	 * Passed to a {@link android.content.Intent}, a new Activity is created since the string is a URL (Web link).<br/>
	 * Populated on {@link #onCreate(Bundle)}
	 */
	String[] urls;
	
	/**
	 * A string array which stores the Descriptions/Instructions of each item.<br/>
	 * Used when the User clicks on an item, a dialog is shown with the description.
	 * Populated on {@link #onCreate(Bundle)}
	 */
	String[] descriptions;
	
	/**
	 * The integer index of the item which has been clicked on the list (Clean and simple)
	 * Range 0 to itemCount
	 */
	int selectedIndex;
	
	/**
	 * Login details read from the database.
	 */
	private String username, password;
	
	/**
	 * Number of stored Download Board items.<br/>
	 * Used as the array size when creating urls[] and descriptions[]
	 */
	int itemCount = 0;
	
	/**
	 * Handles Resource Creation, Event Creation and such.
	 * @see {@link Activity#onCreate(Bundle)}
	 * @param savedInstanceState {@link Bundle} containing the saved values of the Activity (if it was destroyed, for example)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.alldownloads);
    	context = this;
    	
    	//Show ad
    	try{
	    	// Ad failures are only printed so they never stop the screen from loading.
	    	AdManager.loadAdView(this);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	// Everything from here on shares one try block. A failure anywhere skips the rest, so the
    	// list may be left without an adapter. The error is sent to analytics with the username as
    	// its label, and a toast is shown.
    	try{
    		//Get login details from database
    		AttendanceDatabase db = new AttendanceDatabase(DownloadsA.this, "UserPass");
    		username = db.getValue("Username");
    		password = db.getValue("Password");
    		db.close2();
    		
    		//Test Internet Connection
    		if((new NetworkChecker(this)).checkConnection() == 1){ //If it is successful
    			//Test if autoStartEnabled - if it has started Retrieval before
    			if(autoStartEnabled){
    				// A task is reused only when it exists, isn't cancelled and is neither
    				// FINISHED nor PENDING. An AsyncTask can execute only once, so every other
    				// case creates a fresh instance below.
    				if(SyncTask.instance != null && !SyncTask.instance.isCancelled() && SyncTask.instance.getStatus() != AsyncTask.Status.FINISHED && SyncTask.instance.getStatus() != AsyncTask.Status.PENDING){
	    				if(SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING){
	    					// Only a running task of type 8 has its progress shown here. Any other
	    					// type just gets a toast. Neither branch starts a retrieval or clears
	    					// autoStartEnabled, so the next launch tries again.
	    					if(SyncTask.instance.syncType == 8){
	    						Toast.makeText(this, "Sync already in Progress",Toast.LENGTH_SHORT).show();
	    						//Exists, potential async task.
	    						SyncTask.instance.showProgress(context, false);
	    						EasyTracker.getTracker().trackEvent("DownloadBoard", "FirstRetrieval", "AlreadyRunning", null);
	    					}else{
	    						//Prompt user to wait until Sync is finished
	    						Toast.makeText(this, "Please wait until Sync has finished.", Toast.LENGTH_SHORT).show();
	    						EasyTracker.getTracker().trackEvent("DownloadBoard", "FirstRetrieval", "WaitForSyncToFinish", null);
	    					}
	    				}
    				}else{
    					//No previous Async tasks
    					//Start new Async Task for DownloadRetrieval
    					SyncTask.instance = SyncTask.create(context, 8);
    					// execute() sets the status to RUNNING before it returns, so the check
    					// below normally clears autoStartEnabled. The flag is static, so later
    					// launches of this activity in the same process won't start a retrieval on
    					// their own.
    					SyncTask.instance.execute();
    					EasyTracker.getTracker().trackEvent("DownloadBoard", "FirstRetrieval", "Start", null);
    					if(SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING)
    						autoStartEnabled = false;
    				}
    			}
    		}
    		
    		//Set call for ButtonClick - starts or resumes Download Retrieval.
    		TextView retrieveButton = (TextView) findViewById(R.id.retrieve);
    		// Same decision as menu option 2. Start a new type-8 task if none is live, show
    		// progress if a type-8 task runs, otherwise ask the user to wait.
    		retrieveButton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				EasyTracker.getTracker().trackEvent("DownloadBoard", "ButtonUpFront", "StartRetrieval", null);
    				//Test internet connection
    				if((new NetworkChecker(DownloadsA.this)).checkConnection() == 1){
    					//If it is successful
    					//Test if a sync task is running
    					if(SyncTask.instance == null || SyncTask.instance.isCancelled() || SyncTask.instance.getStatus() == AsyncTask.Status.FINISHED || SyncTask.instance.getStatus() == AsyncTask.Status.PENDING){
    						//No previous Async tasks
        					//Start new Async Task for DownloadRetrieval
        					SyncTask.instance = SyncTask.create(DownloadsA.this, 8);
        					SyncTask.instance.execute();
    						EasyTracker.getTracker().trackEvent("StartRetrieval", "Start", "DownloadRetrieval", null);
    					}else if(SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING){
	    					// Type 8 is the type this screen creates, so a match means a retrieval
	    					// is already under way and its progress is reattached.
	    					if(SyncTask.instance.syncType == 8){
	    						Toast.makeText(DownloadsA.this, "Retrieval Already in Progress", Toast.LENGTH_SHORT).show();
	    						//Exists, potential async task.
	    						SyncTask.instance.showProgress(context, false);
	    						EasyTracker.getTracker().trackEvent("StartRetrieval", "Resume", "DownloadBoard", null);
    						}else{
	    						//Prompt user to wait until Sync is finished
	    						Toast.makeText(DownloadsA.this, "Please wait until Sync has finished.", Toast.LENGTH_SHORT).show();
	    						EasyTracker.getTracker().trackEvent("StartRetrieval", "WaitForSyncToFinish", "DownloadBoard", null);
    						}
    					}	
    				}else{
	    				//NETWORK CONNECTION DOWN
    					Toast.makeText(DownloadsA.this, "NO INTERNET!",Toast.LENGTH_LONG).show();
    				}
    			}});
    		
    		//Load the stored Download Board items
			SharedPreferences prefs = getSharedPreferences("DownloadBoard", MODE_PRIVATE);
			// With no stored COUNT this is 0, which gives empty arrays and an empty list.
			itemCount = prefs.getInt("COUNT", 0);
			
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();

			// Index i of both arrays holds the item numbered i+1. The click handler depends on
			// this mapping.
			urls = new String[itemCount];
			descriptions = new String[itemCount];
			int i=0;
			while(i<itemCount){
				HashMap<String, String> item = new HashMap<String, String>();
				System.out.println(""+(i+1));
				// Keys are 1-based. For i = 2 the item is number 3 and is read from "3 DTitle", "3
				// DDesc", "3 DGroup" and "3 DURL". A missing key yields an empty string, never
				// null.
				item.put("DownloadNo", ""+(i+1));
				item.put("DownloadTitle", prefs.getString(""+(i+1)+" DTitle", ""));
				item.put("DownloadDesc", prefs.getString(""+(i+1)+" DDesc", ""));
				item.put("DownloadGroup", prefs.getString(""+(i+1)+" DGroup", ""));
				item.put("DownloadURL", prefs.getString(""+(i+1)+" DURL", ""));
				urls[i] = prefs.getString(""+(i+1)+" DURL", "");
				descriptions[i] = prefs.getString(""+(i+1)+" DDesc", "");
				data.add(item);
			    i++;
			}
			//Adapter | An SimpleAdapter suffices for our needs.
			final SimpleAdapter adapter = new SimpleAdapter(this,data, R.layout.onedownload,
		    		new String[] {"DownloadNo", "DownloadTitle", "DownloadGroup"},
		    		new int[] {R.id.DGroupNo, R.id.DTitle, R.id.DGroup});
			//Set Text Filtering for the search bar.
			ListView list = getListView();
			// Filtering reorders what is shown, which is why rows carry their own item number back
			// to the arrays.
			list.setTextFilterEnabled(true);
			
			//Search Filter.
			EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
			inputSearch.addTextChangedListener(new TextWatcher(){
				@Override
		    	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){
		    		// Each text change refilters the adapter with the whole current text, not just
		    		// the changed part.
		    		adapter.getFilter().filter(arg0);
		    	}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}

				@Override
				public void afterTextChanged(Editable arg0) {
				}});
			
			//Set our adapter with the Downloads data
      		setListAdapter(adapter);
      		
    	}catch(Exception e){
			EasyTracker.getTracker().trackEvent("00ErrorHandling", "DownloadBoard:OnCreate:"+e.toString(), String.valueOf(username), null);
			Toast.makeText(DownloadsA.this, "Something's gone wrong. Informed Developer!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
    }
	
	/**
	 * When one of the listed items is clicked.
	 * @param l {@link ListView}
	 * @param v {@link View}
	 * @param position {@link Integer}
	 * @param id {@link Long}
	 * @see {@link ListActivity#onListItemClick(ListView, View, int, long)}
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        v.setSelected(true);
		TextView itemNoView = (TextView) v.findViewById(R.id.DGroupNo);
		int index = -1;
		try{
			// Filtering changes list positions, so the index comes from the 1-based number shown
			// in the row. A row showing "5" maps to index 4 wherever it sits. If that text can't
			// be parsed, the raw position is used instead, which lines up with the arrays only
			// while no filter is active.
			index = Integer.parseInt(itemNoView.getText().toString().trim()) - 1;
		}catch(Exception e){
			e.printStackTrace();
			index = position;
		}
		// The dialog buttons run later and read this field, not the local index, so it must be set
		// before the dialog is built.
		selectedIndex = index;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Download Item?");
		builder.setMessage(descriptions[index]);
		Toast.makeText(context, "Open item with browser to download it", Toast.LENGTH_SHORT).show();
		builder.setCancelable(true).setPositiveButton("Open it", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    	Intent navigate = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urls[selectedIndex]));
		        startActivity(navigate);
	    }
		});
		builder.setNeutralButton("Copy URL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ClipData and android.content.ClipboardManager exist only from API 11. Older
				// devices only have android.text.ClipboardManager.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					//Workaround
					android.text.ClipboardManager clip = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(urls[selectedIndex]);
				}else{
					try{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// On this path every "https" in the URL is replaced by "http" before
						// copying. The older path copies the URL unchanged. Clipboard errors here
						// are swallowed.
						android.content.ClipData clip = android.content.ClipData.newPlainText("Download Item URL", urls[selectedIndex].replace("https", "http"));
						clipboard.setPrimaryClip(clip);
					}catch(Exception e){
						
					}
				}
			}});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		}
		});
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	/**
	 * Populate the {@link Menu} with options
	 * @see {@link Activity#onCreateOptionsMenu(Menu)}
	 * @param {@link Menu}
	 * @return {@link Boolean}
	 */
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 2 and 3 are the cases handled in onOptionsItemSelected. The third argument is the
		// display order.
		menu.add(Menu.NONE, 2, 1, null).setTitle("Retrieve Downloads");	//Retrieve Downloads
		menu.add(Menu.NONE, 3, 2, null).setTitle("Return to Home");		//Return to Home
		return super.onCreateOptionsMenu(menu);
	  }
	
	/**
	 * Functionality for Menu Buttons are programmed here.
	 * @see {@link Activity#onOptionsItemSelected(MenuItem)}
	 * @param {@link MenuItem}
	 * @return {@link Boolean}
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	Log.i("MENU BUTTON", "ItemSelected");
		Intent intent;
		switch (item.getItemId()) 
  		{
		case 2:	//RETRIEVE DOWNLOADS
			EasyTracker.getTracker().trackEvent("DownloadBoard", "MenuOption", "StartRetrieval", null);
			//Test internet connection
			if((new NetworkChecker(this)).checkConnection() == 1){
				//If it is successful
				
				if(SyncTask.instance == null || SyncTask.instance.isCancelled() || SyncTask.instance.getStatus() == AsyncTask.Status.FINISHED || SyncTask.instance.getStatus() == AsyncTask.Status.PENDING){
					//No previous Async tasks
					//Start new Async Task for DownloadRetrieval
					SyncTask.instance = SyncTask.create(context, 8);
					SyncTask.instance.execute();
					EasyTracker.getTracker().trackEvent("StartRetrieval", "Start", "DownloadRetrieval", null);
				}else if(SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING){
					if(SyncTask.instance.syncType == 8){
						Toast.makeText(this, "Retrieval Already in Progress", Toast.LENGTH_SHORT).show();
						//Exists, potential async task.
						SyncTask.instance.showProgress(context, false);
						EasyTracker.getTracker().trackEvent("StartRetrieval", "Resume", "DownloadBoard", null);
					}else{
						//Prompt user to wait until Sync is finished
						Toast.makeText(this, "Please wait until Sync has finished.", Toast.LENGTH_SHORT).show();
						EasyTracker.getTracker().trackEvent("StartRetrieval", "WaitForSyncToFinish", "DownloadBoard", null);
					}
				}
				Log.i("MENU BUTTON", "GetHTML2 OVER!");
				
			}else{                                  
				//NETWORK CONNECTION DOWN
				Toast.makeText(this, "NO INTERNET!",Toast.LENGTH_LONG).show();
			}
			break;
   		case 3://RETURN TO HOME
   			intent = new Intent(this, HomeA.class);
   			startActivity(intent);
			finish();
			// overridePendingTransition only takes effect when called right after startActivity or
			// finish.
			this.overridePendingTransition(R.anim.slide_down_return, 0);
			EasyTracker.getTracker().trackEvent("DownloadBoard", "MenuOption", "ReturnHome", null);
   			break;
   		}
    	return super.onOptionsItemSelected(item);
    }



	/**
	 * When the H/W back button is Hit
	 * @see {@link Activity#onBackPressed()}
	 */
	@Override
	public void onBackPressed(){
		// Back always goes to HomeA and finishes this screen, rather than returning to whatever
		// was below it.
		Intent intent = new Intent(this, HomeA.class);
		startActivity(intent);
		finish();
		this.overridePendingTransition(R.anim.slide_down_return, 0);
	}
	
	/**
	 * When Activity gets paused, this is called perforce
	 * @see {@link Activity#onPause()}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DebugFlags.setEnabled(false);
		// commit() writes synchronously, so the name is stored before the paused activity can be
		// killed.
		SharedPreferences prefs = getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		//To enable returning to activity when notification is touched.
		editor.putString("lastActivity", this.getClass().getName());
		editor.commit();
		EasyTracker.getTracker().trackEvent("DownloadBoard", "Pause", "", null);
	}
	
	/**
	 * When Activity gets resumed, this is called perforce
	 * @see {@link Activity#onResume()}
	 */
	@Override
    protected void onResume(){
    	super.onResume();
    	DebugFlags.setEnabled(true);
    	SharedPreferences prefs = getSharedPreferences("TheCurrentActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Also written on resume, so the stored name is this screen even if another one wrote in
		// between.
		editor.putString("lastActivity", this.getClass().getName());
		editor.commit();
    	
		if(SyncTask.instance != null && SyncTask.instance.getStatus() == AsyncTask.Status.RUNNING && !SyncTask.instance.isCancelled()){
				// The running task is handed this instance, since the context it started with may
				// belong to a destroyed instance.
				SyncTask.instance.setActivityContext(this);
		}
		EasyTracker.getTracker().trackEvent("DownloadBoard", "Resume", "", null);
    }

	/**
	 * For Google Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop must stay paired.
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
