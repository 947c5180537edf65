/*
 * Checks QuickDateFormat's fff field.
 */
package com.dallelor.janoslib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class QuickDateFormatTest {

	@Test
	void formatsFffAsTheMilliseconds() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// 1 day, 3 h, 4 min and 5.006 s past the epoch: 01/02/70 03:04:05.006 in UTC.
		assertEquals("01/02/70 03:04:05.006", new QuickDateFormat("MM/dd/yy HH:mm:ss.fff").format(((24 + 3) * 60 + 4) * 60000L + 5006));
	}
}
