package com.weltalia.amizoner.gcm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.weltalia.amizoner.R;
import com.weltalia.amizoner.util.NetworkChecker;

public class AutoSyncManager {

	Context context;
	public Context dialogContext;
	public static AutoSyncManager instance;
	boolean autoSyncEnabled = true;

	/**
	 * Initialize this class object
	 * 
	 * @param cContext
	 *            the context of current activity
	 */
	public AutoSyncManager(Context cContext) {
		autoSyncEnabled = true;
		// The application context serves the receiver and the toasts; the progress dialog needs a
		// window, so it is built on the caller's activity.
		context = cContext.getApplicationContext();
		dialogContext = cContext;
		context.registerReceiver(messageReceiver, new IntentFilter("com.weltalia.amizoner.gcm.DISPLAY_MESSAGE"));
	}

	public static AutoSyncManager create(Context cContext) {
		// Each call replaces the shared instance with a new one, and the old one's receiver stops.
		if (instance != null) {
			instance.context.unregisterReceiver(instance.messageReceiver);
		}
		instance = new AutoSyncManager(cContext);
		return instance;
	}

	AsyncTask<Void, Void, Void> task;
	ProgressDialog progressDialog = null;


	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Waking up mobile if it is sleeping
			WakeLocker.acquire(AutoSyncManager.this.context.getApplicationContext());

			Log.d("GCMTAG", "Message Received!");
			// The toast shows the "message" extra of the broadcast.
			String newMessage = intent.getExtras().getString("message");
			try {
				Toast.makeText(AutoSyncManager.this.context, newMessage, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {

			}
			// Releasing wake lock
			WakeLocker.release();
		}
	};


	static String registrationId;
	/**
	 * Only showMsg == 1 creates a progress dialog; otherwise progressDialog keeps whatever it
	 * held, possibly null. The GCM registration id is reloaded into the shared static field on
	 * every call.
	 */
	private void setup(int showMsg){
		if (showMsg == 1) {
			progressDialog = new ProgressDialog(dialogContext);
			progressDialog.setCancelable(true);
		}
		// Make sure the configuration is present.
		checkConfig("http://info.sync.example", "SERVER_URL");
		checkConfig("YOUR_GCM_SENDER_ID", "SENDER_ID");
		
		// Make sure the device has the proper dependencies.
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		} catch (UnsupportedOperationException ex) {
			if (showMsg == 1) {
				Toast.makeText(context, "Your phone does not support AutoSync!", Toast.LENGTH_SHORT).show();
			}
			// Once cleared, enable and disable do nothing but return.
			autoSyncEnabled = false;
		}
		// Get GCM registration id
		registrationId = GCMRegistrar.getRegistrationId(context);
		Log.d("GCMTAG", "regId=" + registrationId);
	}
	
	public boolean isRegistered() {
		setup(0);
		// An empty id means the device is not registered with GCM.
		if (registrationId.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	public boolean disable(int showMsg) {

		// Always builds the dialog so it is non-null below; showMsg only decides whether it is
		// shown.
		setup(1);
		// Nothing happens, and false is returned, unless the device check passed and
		// checkConnection() reports 1.
		if (autoSyncEnabled && (new NetworkChecker(context).checkConnection() == 1)) {

			try {
				progressDialog.setMessage("Disabling AutoSync...");
				if (showMsg == 1) {
					progressDialog.show();
				}
			} catch (Exception e) {

			}
			if (showMsg == 1) {
				Toast.makeText(context, "Please wait... Deactivating Auto Sync.", Toast.LENGTH_SHORT).show();
			}
			// Unregister
			try {
				if (!GCMRegistrar.getRegistrationId(context).equals("")) {
					GCMRegistrar.unregister(context);
				}
			} catch (Exception e) {
				return false;
			}
			try {
				// The dialog is dismissed 500 ms later on the calling thread.
				Thread.sleep(500);
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	public void enable(int showMsg) {
		setup(1);
		if (autoSyncEnabled && (new NetworkChecker(context).checkConnection() == 1)) {
			try {
				progressDialog.setMessage("Enabling AutoSync...");
				if (showMsg == 1) {
					progressDialog.show();
				}
			} catch (Exception e) {
			}

			if (showMsg == 1) {
				Toast.makeText(context, "Please wait... Activating Auto Sync.", Toast.LENGTH_SHORT).show();
			}
			// Get GCM registration id
			if (registrationId.equals("")) {

				// Register this device with GCM.
				Log.d("GCMTAG", "Registering this device...");
				// Registration is only requested here; the dialog is dismissed after 500 ms
				// without waiting for the result.
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
				try {
					Thread.sleep(500);
					progressDialog.dismiss();
				} catch (Exception e) {
				}

			} else {

				// Device is already registered on GCM, check server.
				if (GCMRegistrar.isRegisteredOnServer(context)) {

					// Already registered on the server, the id is still sent again in the
					// background, then the status is set to "Enabled".
					task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Log.d("GCMTAG", "MW Registering Process Begins!");

							GcmServerRegistrar.register(context, registrationId, -1);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Clearing task marks that no registration is running.
							task = null;
							try {
								AutoSyncStatus.update(AutoSyncManager.this.context, "Enabled");
								progressDialog.dismiss();
							} catch (Exception e) {
							}
							Log.d("GCMTAG", "Registering Process DONE!");
						}
					};
					task.execute(null, null, null);
					Log.d("GCMTAG", "Registered Already!");

				} else {

					Log.d("GCMTAG", "Registering this device...");
					final Context appContext = context;

					// Try to register again, but not in the UI thread.
					task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							boolean registered = GcmServerRegistrar.register(appContext, registrationId, -1);
							if (!registered) {
								// Server registration failed, so unregister from GCM.
								GCMRegistrar.unregister(appContext);
								try {
									// A toast needs the main thread's looper.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											Toast.makeText(AutoSyncManager.this.context, "AutoSync Registration Failed.",
													Toast.LENGTH_SHORT).show();
										}
									});
								} catch (Exception e) {
									// A failure to post the toast is reported to analytics instead.
									EasyTracker.getTracker().trackException("StartMeUp:Toast:" + e.getMessage(), false);
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							task = null;
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}

							Log.d("GCMTAG", "Registering Process DONE!");
						}
					};
					task.execute(null, null, null);
				}
			}
		}
	}

	/**
	 * Only null is rejected; the error text names the setting.
	 */
	private void checkConfig(Object config, String name) {
		if (config == null) {
			throw new NullPointerException(context.getString(R.string.error_config, name));
		}
	}

}
