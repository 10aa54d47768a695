// Stand-in for the push service client library's broadcast receiver (not available here): hands what
// the push service sends to the app's intent service, named the app package + ".GCMIntentService".
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
