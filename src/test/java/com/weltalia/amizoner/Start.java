package com.weltalia.amizoner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (no test; its name keeps it out of the test run): runs the app in its host as the phone
 * would, against the stand-in server, and prints the screen the user then sees. Run:
 * mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static Stand stand;

	@BeforeClass
	public static void startServer() throws Exception {
		stand = Stand.start();
	}

	@AfterClass
	public static void stopServer() {
		stand.stop();
	}

	@After
	public void tearDown() {
		ParseReset.reset();
	}

	@Test
	public void start() throws Exception {
		Activity screen = Stand.launch();
		for (int i = 0; i < 20; i++) { // lets the screen's background fetches answer
			Thread.sleep(100);
			Stand.idle();
		}
		System.out.println("SCREEN " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}

	// the texts of the shown views, in layout order
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
