/*
 * Tests launching from Splash and how the app follows the remote config served from config.json.
 * The config is fetched in the background, so tests wait for a key to appear in ParseConfig's
 * current config before relaunching or acting on it.
 */
package com.weltalia.amizoner;

import static com.weltalia.amizoner.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseConfig;
import com.weltalia.amizoner.util.SyncTask;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends StandInTest {
	@After
	public void tearDown() throws Exception {
		// Resets the served config to no keys so one test's switches cannot reach the next.
		config("{}");
	}

	// The remote config the stand-in serves from now on.
	private static void config(String params) throws Exception {
		Files.writeString(stand.data.resolve("config.json"), params);
	}

	// Runs the main looper until a background fetch the app started has answered (at most 20 s).
	private static void await(BooleanSupplier done) throws Exception {
		// Up to 200 rounds of 100 ms, or 20 s. On timeout it returns silently, and the assertions
		// that follow then fail.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			Stand.idle();
		}
	}

	private static void awaitConfig(String key) throws Exception {
		// getCurrentConfig returns the last fetched config, so the key shows up only after a fetch
		// has completed.
		await(() -> ParseConfig.getCurrentConfig().get(key) != null);
	}

	@Test
	public void freshInstallLaunchesLoginAndCreditsOpenTheirLink() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.findViewById(R.id.credits).performClick();
		assertEquals("http://developer.example", shadowOf(splash).getNextStartedActivity().getDataString());
		// Runs the Splash's pending looper tasks, after which it must have started LoginA.
		shadowOf(splash.getMainLooper()).runToEndOfTasks();
		Stand.next(splash, LoginA.class);
	}

	@Test
	public void savedAccountLaunchesHomeUntilFallenFromGrace() throws Exception {
		Stand.login("student", "student123");
		Activity home = Stand.launch();
		assertEquals(HomeA.class, home.getClass());
		assertEquals(" @Rahul", text(home, R.id.welcome));
		// Setting FALL in the FOREVER_FALLEN preferences sends the next launch to LoginA, even
		// though an account is saved.
		home.getSharedPreferences("FOREVER_FALLEN", 0).edit().putBoolean("FALL", true).commit();
		assertEquals(LoginA.class, Stand.launch().getClass());
	}

	@Test
	public void versionBelowSafeVersionShowsBoomOnTheNextLaunch() throws Exception {
		config("{\"aSelfDestruct_SafeV\": 1633, \"aSelfDestruct_MSG\": \"<b>Void</b> version\"}");
		// The config is not yet fetched on this launch, so it still reaches Login. The
		// safe-version check takes effect on the launch after the fetch.
		assertEquals(LoginA.class, Stand.launch().getClass());
		awaitConfig("aSelfDestruct_SafeV");
		Activity boom = Stand.launch();
		assertEquals(Splash.class, boom.getClass());
		// The HTML message is rendered, so only its text, without the bold tag, is compared.
		assertEquals("Void version", text(boom, R.id.DestructionMessage));
		boom.findViewById(R.id.ToTheMarket).performClick();
		assertEquals("market://details?id=com.weltalia.amizoner", shadowOf(boom).getNextStartedActivity().getDataString());
	}

	@Test
	public void homeAndSyncFollowTheRemoteConfig() throws Exception {
		config("{\"aDevMessage_OK\": true, \"aDevMessage_MSG\": \"Exams on <b>Monday</b>\", \"aDevMessage_Green\": true,"
				+ " \"aUpdateAvailable\": 1633, \"aUpdateAvailable_DESC\": \"+ Timetable fix\", \"aSYNC_NO\": [1632],"
				+ " \"aSYNC_NO_MSG\": \"Sync is paused for 1.6.3\"}");
		Stand.login("student", "student123"); // the login's sync fetches the config when done
		awaitConfig("aSYNC_NO");
		HomeA home = (HomeA) Stand.launch();
		await(() -> home.findViewById(R.id.AMessage).getVisibility() == View.VISIBLE); // HomeA's own fetch
		assertEquals("Exams on Monday", text(home, R.id.DevMsg));
		assertEquals(R.drawable.devmsg_g, shadowOf(home.findViewById(R.id.DevMsg).getBackground()).getCreatedFromResId());
		assertEquals("+ Timetable fix", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("UPDATE", text(home, R.id.rateorupdate));

		// this version's sync is refused; the sync's end fetches the next config
		home.findViewById(R.id.btn_login).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.CompleteSync).performClick();
		// Waits up to 60 s for the refused sync to end. The config is replaced before Stand.idle
		// so that the fetch done at the sync's end receives the self-destruct keys.
		SyncTask.instance.get(60, TimeUnit.SECONDS);
		config("{\"aSelfDestruct\": true, \"aExitEnable_OK\": true, \"aExitEnable_MSG\": \"<b>Bye!</b>\"}");
		Stand.idle();
		assertEquals("Sync is paused for 1.6.3", ShadowToast.getTextOfLatestToast());

		// the self-destruct switch sends a sync back to Splash
		awaitConfig("aSelfDestruct");
		home.findViewById(R.id.btn_login).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.CompleteSync).performClick();
		Stand.finish(SyncTask.instance);
		// With aSelfDestruct set, the sync ends by starting Splash and finishing Home.
		assertEquals(Splash.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());

		// back on Home shows the exit message
		Activity again = Stand.launch();
		again.onBackPressed();
		Stand.idle();
		// The exit message is read from the custom toast view's txtvdisplay, with its HTML
		// rendered.
		assertEquals("Bye!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtvdisplay)).getText().toString());
		assertTrue(again.isFinishing());
	}
}
