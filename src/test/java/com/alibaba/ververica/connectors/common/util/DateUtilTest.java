/*
 * Checks DateUtil.isTimeInRange on comma-separated "HH:mm->HH:mm" ranges, at today's times in the
 * system zone. A range includes its start minute and excludes its end minute.
 */
package com.alibaba.ververica.connectors.common.util;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Time-of-day ranges, inside the day and past midnight. */
public class DateUtilTest {

	@Test
	public void rangeInsideTheDay() {
		String blacklist = "01:00->03:00,22:30->23:00";
		assertTrue(DateUtil.isTimeInRange(blacklist, at(1, 0)));
		assertTrue(DateUtil.isTimeInRange(blacklist, at(22, 45)));
		assertFalse(DateUtil.isTimeInRange(blacklist, at(3, 0)));
		assertFalse(DateUtil.isTimeInRange(blacklist, at(12, 0)));
	}

	@Test
	public void rangePastMidnight() {
		// A start later than the end crosses midnight: 23:30 and 01:59 fall inside, while 02:00
		// and 22:59 fall outside.
		String blacklist = "23:00->02:00";
		assertTrue(DateUtil.isTimeInRange(blacklist, at(23, 30)));
		assertTrue(DateUtil.isTimeInRange(blacklist, at(1, 59)));
		assertFalse(DateUtil.isTimeInRange(blacklist, at(2, 0)));
		assertFalse(DateUtil.isTimeInRange(blacklist, at(22, 59)));
	}

	private static long at(int hour, int minute) {
		// Uses today's date in the system default zone, so the millis stand for the given local
		// clock time.
		return LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
