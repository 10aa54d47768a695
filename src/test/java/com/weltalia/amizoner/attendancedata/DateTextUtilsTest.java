package com.weltalia.amizoner.attendancedata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTextUtilsTest {
	private final DateTextUtils utils = new DateTextUtils();

	// The end marker is the begin marker's first character: the end is looked for after the begin marker.
	@Test
	public void lastTextBetweenEndsAfterTheBeginMarker() {
		assertEquals("2", utils.substringBetweenLast("<b>1</b><b>2</b>", "<b>", "<"));
		assertEquals("1", utils.substringBetweenLastBefore("<b>1</b><b>2</b>", "<b>", "<", "<b>2"));
	}
}
