package com.parse;

/**
 * Undoes Parse.initialize after a test: Robolectric makes a new Application for every test, and a
 * second initialize throws. Parse.destroy() stops half-way in 1.13.1, so the plugins are reset too.
 */
public class ParseReset {

	public static void reset() {
		try {
			Parse.destroy();
		} catch (RuntimeException e) {
			// half-way in 1.13.1; the resets below finish the job
		}
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
