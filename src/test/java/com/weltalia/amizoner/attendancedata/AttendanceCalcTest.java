/*
 * Checks AttendanceCalc's miss and attend counts at the edge of a 75 percent target, a percentage
 * of zero classes held, and formatting that reads back under a comma-decimal locale.
 */
package com.weltalia.amizoner.attendancedata;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class AttendanceCalcTest {
	private final AttendanceCalc calc = new AttendanceCalc();

	@Test
	public void classesCanMissKeepsThePercentAboveTheTarget() {
		assertEquals(0, calc.classesCanMiss(30, 39, 75)); // 30/40 is exactly 75: not above
		// 31 of 40 classes: missing one gives 31/41 = 75.6, which is above 75, while missing two
		// gives 31/42 = 73.8.
		assertEquals(1, calc.classesCanMiss(31, 40, 75));
		assertEquals(0, calc.classesCanMiss(30, 40, 75)); // at the target already
	}

	@Test
	public void classesToAttendGetsThePercentAboveTheTarget() {
		assertEquals(1, calc.classesToAttend(30, 40, 75)); // equal to the target is not above
		assertEquals(41, calc.classesToAttend(20, 40, 75)); // 60/80 is exactly 75
		// 31/40 is 77.5, which is already above 75.
		assertEquals(0, calc.classesToAttend(31, 40, 75));
	}

	@Test
	public void percentageIsZeroWhenNothingWasHeldAndReadsBackInAnyLocale() {
		assertEquals(0, calc.calculatePercentage(0, 0), 0);
		assertEquals(75, calc.calculatePercentage(30, 40), 0);
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			double percent = calc.calculatePercentage(10, 13);
			assertEquals(76.92, calc.roundPercentage(percent), 0);
			// 10/13 is 76.923…. Under German formatting the decimal would be a comma, so the
			// string has to use a point for parseDouble to read it.
			assertEquals(76.92, Double.parseDouble(calc.formatPercentage(percent)), 0);
		} finally {
			Locale.setDefault(before);
		}
	}
}
