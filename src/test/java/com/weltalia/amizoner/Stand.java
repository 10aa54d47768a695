package com.weltalia.amizoner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weltalia.amizoner.util.SyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test helper: the stand-in server on a free port with its own copy of stubs/data, and the phone's
 * part of the host (waiting for a task, running the main looper, launching the next activity).
 */
public class Stand {
	public final StandInServer server;
	public final Path data;

	private Stand(StandInServer server, Path data) {
		this.server = server;
		this.data = data;
	}

	// Starts a server and points the app at it; call it before the Application starts (@BeforeClass).
	public static Stand start() throws Exception {
		Path data = Files.createTempDirectory("standin");
		for (String file : new String[] { "portal.txt", "config.json" }) {
			Files.copy(Paths.get("stubs/data", file), data.resolve(file));
		}
		Stand stand = new Stand(StandInServer.start(0, data), data);
		System.setProperty("amizoner.server", stand.server.url());
		return stand;
	}

	public void stop() {
		server.stop();
	}

	// Lets a task finish, then runs what it posted to the main looper (onPostExecute and after).
	public static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(60, TimeUnit.SECONDS);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Launches the activity that `from` started, as the phone would.
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	// Types the credentials into LoginA, presses Login and waits for the login sync.
	public static LoginA login(String username, String password) throws Exception {
		LoginA login = Robolectric.buildActivity(LoginA.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText(username);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		finish(SyncTask.instance);
		return login;
	}

	// Launches the manifest's launcher activity, then each activity it starts once its delayed posts
	// ran, as the phone would; returns the screen the user is left on.
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// starts left by earlier steps are no part of this launch
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		while (intent != null && intent.getComponent() != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			screen = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			intent = shadowOf(screen).getNextStartedActivity();
		}
		return screen;
	}

	// The text of the TextView with this id under root
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}
}
