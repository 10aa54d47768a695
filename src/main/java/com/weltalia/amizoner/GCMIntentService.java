package com.weltalia.amizoner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.weltalia.amizoner.gcm.GcmServerRegistrar;
import com.weltalia.amizoner.util.SyncTask;

/**
 * The push library's intent service: hands the registration id to the app's push server, and a
 * pushed message to AutoSyncManager's receiver and the auto sync.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("GCMTAG", "Device registered: regId=" + registrationId);
		GcmServerRegistrar.register(context, registrationId, -1);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMTAG", "Device unregistered: regId=" + registrationId);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		Log.i("GCMTAG", "Message received");
		context.sendBroadcast(new Intent("com.weltalia.amizoner.gcm.DISPLAY_MESSAGE").putExtra("message",
				intent.getStringExtra("message")));
		// An AsyncTask is started on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SyncTask.create(context, 7).execute();
			}
		});
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMTAG", "Push service error: " + errorId);
	}
}
