package com.alibaba.ververica.connectors.jdbc.util;

/**
 * Throttles the writes of a sink task.
 */
public class TpsLimitUtils {

	/**
	 * Sleeps so that the rows written since startMs leave this task at most maxSinkTps / numTasks
	 * rows a second. A maxSinkTps of 0 or less sets no limit.
	 */
	public static void limitTps(long maxSinkTps, int numTasks, long startMs, long rows) {
		if (maxSinkTps <= 0) {
			return;
		}
		long minDurationMs = rows * 1000L * numTasks / maxSinkTps;
		long sleepMs = startMs + minDurationMs - System.currentTimeMillis();
		if (sleepMs > 0) {
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
