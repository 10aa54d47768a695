/*
 * Holds one process-wide static on/off flag that any code can set and read; it starts false.
 */
package com.weltalia.amizoner.attendancedata;

public class DebugFlags {

	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		DebugFlags.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

}
