package com.alibaba.ververica.connectors.common.util;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * Date and time helpers of the connectors.
 */
public class DateUtil {

	/**
	 * Whether the local time of day of the given time falls in one of the ranges, written as
	 * "HH:mm->HH:mm" and separated by commas, e.g. "01:00->03:00,22:30->23:00". A range whose end
	 * is before its start runs past midnight. The start is inside a range, the end is not.
	 */
	public static boolean isTimeInRange(String timeRangeBlackList, long currentTimeMillis) {
		if (StringUtils.isEmpty(timeRangeBlackList)) {
			return false;
		}
		LocalTime time = Instant.ofEpochMilli(currentTimeMillis).atZone(ZoneId.systemDefault()).toLocalTime();
		for (String range : timeRangeBlackList.split(",")) {
			String[] startAndEnd = range.split("->");
			LocalTime start = LocalTime.parse(startAndEnd[0].trim());
			LocalTime end = LocalTime.parse(startAndEnd[1].trim());
			boolean afterStart = !time.isBefore(start);
			boolean beforeEnd = time.isBefore(end);
			if (start.isAfter(end) ? afterStart || beforeEnd : afterStart && beforeEnd) {
				return true;
			}
		}
		return false;
	}
}
