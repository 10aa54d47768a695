/*
 * Chooses the app's first screen. onCreate reads the stored name and username, decides whether
 * login is needed, reads the notification extra and applies the remote config. applyConfig
 * compares the installed version code with a minimum from that config: below it an update screen
 * with a store button is shown; otherwise the app goes straight to login or home when opened from
 * a notification, or after a delay. A back press during the delay sets cancelled so the pending
 * start is skipped; onStart clears it.
 */
package com.weltalia.amizoner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.weltalia.amizoner.util.AdManager;
import com.weltalia.amizoner.util.NetworkChecker;
import com.weltalia.amizoner.attendancedata.AttendanceCalc;
import com.weltalia.amizoner.attendancedata.Hashing;
import com.weltalia.amizoner.database.AttendanceDatabase;
import com.parse.ParseConfig;

public class Splash extends Activity implements View.OnClickListener {

	private Intent nextIntent;
	/**
	 * Static, so once an ad-free launch sets it to 0 it stays 0 for later instances in the same
	 * process.
	 */
	private static int splashDelayMs = 1500;
	/**
	 * Pause between starting home and finishing this screen; 200 ms, or 0 when ad-free.
	 */
	long finishDelayMs;
	boolean needsLogin;
	boolean cancelled = false;
	Button toMarketButton;
	boolean fromNotification;
	Context context;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		EasyTracker.getInstance().activityStart(this);

		context=this;
		setContentView(R.layout.splash);
		Log.e("SPLASH", "YUP");
		AttendanceDatabase store = new AttendanceDatabase(this, "UserPass");
		String name = store.getValue("ActualName");
		String username = store.getValue("Username");
		store.close2();
		SharedPreferences perm;

		perm = getSharedPreferences("FOREVER_FALLEN", 0);
		boolean fallenFromGrace = perm.getBoolean("FALL", false);
		// No stored name means no completed login, so the login screen is next.
		if (name == null || name.length() < 1) {
			needsLogin = true;
		} else {
			needsLogin = false;
		}
		// flagged accounts are permanently sent to the login screen
		if (username.equalsIgnoreCase(AttendanceCalc.decode("thrfg"))
				|| username.equalsIgnoreCase(AttendanceCalc
						.decode("NQZVANZVGL"))
				|| name.equalsIgnoreCase(AttendanceCalc
						.decode("Ze Fraguvy Xhzne")) || fallenFromGrace) {

			// Once committed, fallenFromGrace reads true on every later launch, so login stays
			// forced even if the stored values change.
			SharedPreferences.Editor edit = perm.edit();
			needsLogin = true;
			edit.putBoolean("FALL", true);
			edit.commit();
		}

		try {

			fromNotification = false;
			Bundle bundle = getIntent().getExtras();
			// Missing extras make getBoolean throw on null, and the catch falls back to false.
			fromNotification = bundle.getBoolean("FromNotification", false);

		} catch (Exception e) {
			fromNotification = false;
		}

		try {
			GAServiceManager.getInstance().dispatch();
		} catch (Exception e) {
			EasyTracker.getTracker().trackException(e.getMessage(), false);
		}
		try {
			NetworkChecker ncg = new NetworkChecker(context);
			// The fetch runs only when checkConnection returns 1 and completes in the background,
			// so applyConfig uses the config already cached, possibly from an earlier launch.
			if (ncg.checkConnection() == 1)
				ParseConfig.getInBackground();
			applyConfig(ParseConfig.getCurrentConfig());
		} catch (Exception e) {

			e.printStackTrace();
		}

		Log.d("Splash", "Enter");

	}

	private void applyConfig(ParseConfig currentConfig) {
		int selfDestructVersion;
		int myVersion;
		try {
			// Default 1 when the key is absent; if reading fails, the version falls back to
			// Hashing.buildNumber and the minimum to 1.
			selfDestructVersion = currentConfig.getInt("aSelfDestruct_SafeV", 1);
			myVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			myVersion=Hashing.buildNumber;
			selfDestructVersion = 1;
			e.printStackTrace();
		}
		// With version code 5 and a configured minimum of 7, the update screen replaces the splash
		// and nothing further is started.
		if (myVersion < selfDestructVersion) {
			setContentView(R.layout.boom);
			EasyTracker.getTracker().trackView("SelfDestruct");
			TextView message = ((TextView) findViewById(R.id.DestructionMessage));
			message.setText(Html.fromHtml(currentConfig.getString("aSelfDestruct_MSG",
					"This Application Version has been deemed VOID\n Please update for continued services.")));

			toMarketButton = ((Button) findViewById(R.id.ToTheMarket));
			// This activity implements OnClickListener, so the cast succeeds and onClick handles
			// the button.
			toMarketButton.setOnClickListener((View.OnClickListener) context);
		} else {

			if (fromNotification) {
				if (needsLogin) {
					nextIntent = new Intent(context, LoginA.class);
				} else {
					nextIntent = new Intent(context, HomeA.class);
				}
				nextIntent.putExtra("FromNotification", true);

				// Clears any activities above an existing instance of the target and reuses it if
				// it is already on top.
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(nextIntent);
				finish();
			} else {
				setContentView(R.layout.splash);

				Button credits = (Button) findViewById(R.id.credits);
				credits.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://developer.example"));
						startActivity(intent);
					}
				});

				if (needsLogin) {
					nextIntent = new Intent(context, LoginA.class);
					// Set by a back press during the delay, so login is not started after the user
					// has left.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (!cancelled) {
								startActivity(nextIntent);
								finish();
							}
						}
					}, splashDelayMs);
				} else {

					nextIntent = new Intent(context, HomeA.class);
					finishDelayMs = 200;
					// Ad-free users skip both the splash delay and the finish pause.
					if (AdManager.isAdFree(context)) {
						splashDelayMs = 0;
						finishDelayMs = 0;
					}

					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (!cancelled) {
								startActivity(nextIntent);
								try {
									Thread.sleep(finishDelayMs);
								} catch (InterruptedException e) {

									e.printStackTrace();
								}
								finish();
							}
						}
					}, splashDelayMs);

				}
			}
		}

	}

	@Override
	public void onClick(View arg0) {
		// Only the update screen's button is handled here; the credits button has its own
		// listener.
		if (arg0 == toMarketButton) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.weltalia.amizoner"));
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super so the delayed runnable sees it and starts nothing.
		cancelled = true;
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset on every start so a later return to this screen can continue normally.
		cancelled = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onCreate for analytics.
		EasyTracker.getInstance().activityStop(this);
	}

}
