package com.alibaba.ververica.connectors.common.dim.reload;

import java.io.Serializable;

/**
 * When an ALL cache is loaded again.
 */
public class CacheAllReloadConf implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Time-of-day ranges in which a loaded cache is not reloaded, see DateUtil#isTimeInRange. */
	public final String timeRangeBlackList;

	public final int scanLimit;

	/** The time between two loads. */
	public final long ttlMs;

	public CacheAllReloadConf(String timeRangeBlackList, int scanLimit, long ttlMs) {
		this.timeRangeBlackList = timeRangeBlackList;
		this.scanLimit = scanLimit;
		this.ttlMs = ttlMs;
	}
}
