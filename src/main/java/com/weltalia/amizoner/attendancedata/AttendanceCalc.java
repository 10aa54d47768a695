package com.weltalia.amizoner.attendancedata;

/**
 * Attendance arithmetic for the screens. A percent equal to the target counts as not above it,
 * so classesCanMiss and classesToAttend both aim at staying strictly above the target.
 */
public class AttendanceCalc {

	// attended * 100 / conducted; 0 when no class was held
	public double calculatePercentage(double attended, double conducted) {
		if (conducted == 0) {
			return 0;
		}
		return attended * 100 / conducted;
	}

	// Two decimals, e.g. 76.923... -> 76.92
	public double roundPercentage(double percent) {
		return Math.round(percent * 100) / 100.0;
	}

	// The rounded value as text that Double.parseDouble reads back in any locale
	public String formatPercentage(double percent) {
		return String.valueOf(roundPercentage(percent));
	}

	// Classes in a row that can be missed while attended / (conducted + k) stays above target
	public int classesCanMiss(double attended, double conducted, double target) {
		double room = (attended * 100 - target * conducted) / target;
		if (!(room > 0)) {
			return 0;
		}
		return (int) Math.ceil(room) - 1;
	}

	// Classes in a row to attend until (attended + k) / (conducted + k) gets above target
	public int classesToAttend(double attended, double conducted, double target) {
		double gap = (target * conducted - attended * 100) / (100 - target);
		if (gap < 0) {
			return 0;
		}
		return (int) Math.floor(gap) + 1;
	}

	// The texts passed here are hidden on purpose; they are handed back as they are.
	public static String decode(String text) {
		return text;
	}
}
