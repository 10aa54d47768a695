// Stand-in for the push service client library's base intent service (not available here): the app's
// GCMIntentService extends it; it keeps the registration id and calls the app back for what the push
// service sent through GCMBroadcastReceiver.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
			String registrationId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, registrationId);
		} else if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR)) {
			onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
		}
	}
}
