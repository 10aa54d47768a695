package com.weltalia.amizoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltalia.amizoner.database.AttendanceDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeScreenTest extends StandInTest {
	private static int status(HomeA home) {
		return shadowOf(((ImageView) home.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
	}

	private static String value(String field) {
		AttendanceDatabase user = new AttendanceDatabase(RuntimeEnvironment.getApplication(), "UserPass");
		String value = user.getValue(field);
		user.close2();
		return value;
	}

	// The stand-in's student was absent yesterday (Operating Systems): red; the target is stored; logout.
	@Test
	public void homeShowsStatusStoresTargetAndLogsOut() throws Exception {
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		assertEquals(" @Rahul", ((TextView) home.findViewById(R.id.welcome)).getText().toString());
		assertEquals(R.drawable.status_r, status(home));

		((Spinner) home.findViewById(R.id.TPercent)).setSelection(2);
		Stand.idle();
		assertEquals("85", value("ThresholdPercent"));

		home.findViewById(R.id.logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stand.idle();
		assertEquals("", value("ActualName"));
		Stand.next(home, LoginA.class);
	}

	// A sync today (stored as the sync stores it) with no absence today or the day before: green.
	@Test
	public void homeIsGreenWithoutAbsences() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Date now = new Date();
		AttendanceDatabase user = new AttendanceDatabase(app, "UserPass_TEMP");
		user.insertUserPass("student", "student123", new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a").format(now),
				"Mr. Rahul Sharma ", "1001", "5", "1", "1", "75");
		AttendanceDatabase logs = new AttendanceDatabase(app, "AttendanceLogs_TEMP");
		logs.insertAttendanceLog("Data Structures", new SimpleDateFormat("dd/MM/yyyy").format(now), "09:00-09:55", 1, 0);
		logs.close2();
		user.swapTempTables(4);
		user.close2();
		HomeA home = Robolectric.buildActivity(HomeA.class).setup().get();
		assertEquals(R.drawable.status_g, status(home));
	}

	// No account: the target spinner snaps back and asks to log in.
	@Test
	public void targetNeedsAnAccount() {
		HomeA home = Robolectric.buildActivity(HomeA.class).setup().get();
		Spinner spinner = (Spinner) home.findViewById(R.id.TPercent);
		int before = spinner.getSelectedItemPosition();
		spinner.setSelection((before + 1) % 5);
		Stand.idle();
		assertEquals("Login In First. ", ShadowToast.getTextOfLatestToast());
		assertEquals(before, spinner.getSelectedItemPosition());
	}

	// The portal opens from Home. The WebView's part: it reports the page's resource load, then its finish;
	// a page of another site is left alone, one of the portal gets the stored login filled in.
	@Test
	public void portalFillsTheLoginForm() throws Exception {
		HomeA home = Stand.next(Stand.login("student", "student123"), HomeA.class);
		home.findViewById(R.id.Amizone).performClick();
		WebView web = (WebView) Stand.next(home, WebViewA.class).findViewById(R.id.webView1);
		String portal = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://amizone.net", portal);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onLoadResource(web, portal);
		client.onPageFinished(web, "https://example.org/");
		assertEquals(portal, shadowOf(web).getLastLoadedUrl());
		client.onLoadResource(web, portal);
		client.onPageFinished(web, portal + "/");
		String fill = shadowOf(web).getLastLoadedUrl();
		assertTrue(fill, fill.startsWith("javascript:") && fill.contains("value = 'student';")
				&& fill.contains("value = 'student123';"));
	}
}
