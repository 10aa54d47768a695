package com.weltalia.amizoner;

import com.parse.ParseReset;
import com.weltalia.amizoner.gcm.AutoSyncManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the classes that run the app against the stand-in server: one server a class. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	static Stand stand;

	@BeforeClass
	public static void startServer() throws Exception {
		stand = Stand.start();
	}

	@AfterClass
	public static void stopServer() {
		stand.stop();
	}

	// A new process: the shared instance would keep an earlier test's Application
	@Before
	public void resetAutoSync() {
		AutoSyncManager.instance = null;
	}

	// Parse is initialised again by the next test's Application
	@After
	public void resetParse() {
		ParseReset.reset();
	}
}
