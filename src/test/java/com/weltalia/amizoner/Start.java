package com.weltalia.amizoner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start (no test; its name keeps it out of the test run): runs the app in its host as the phone
 * would, against the stand-in server, and prints the screen the user then sees. Run:
 * mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends StandInTest {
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
