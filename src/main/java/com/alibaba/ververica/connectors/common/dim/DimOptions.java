package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Cache options of the dimension (lookup) tables.
 */
public class DimOptions {

	/** None (no cache), LRU or ALL (the whole table), ignoring case. */
	public static final ConfigOption<String> CACHE_TYPE = ConfigOptions
			.key("cache")
			.stringType()
			.defaultValue("None");

	/** The number of rows that an LRU cache holds. */
	public static final ConfigOption<Long> MAX_CACHE_SIZE = ConfigOptions
			.key("cacheSize")
			.longType()
			.defaultValue(10000L);

	/** LRU: the life of an entry; ALL: the time between two loads. The default never ends. */
	public static final ConfigOption<Long> CACHE_TTL = ConfigOptions
			.key("cacheTTLMs")
			.longType()
			.defaultValue(Long.MAX_VALUE);

	/** Whether a key that found no row is cached too. */
	public static final ConfigOption<Boolean> CACHE_EMPTY = ConfigOptions
			.key("cacheEmpty")
			.booleanType()
			.defaultValue(true);

	/** Time-of-day ranges such as "01:00->03:00,22:30->23:00" in which a loaded ALL cache is not reloaded. */
	public static final ConfigOption<String> CACHE_RELOAD_TIME_BLACKLIST = ConfigOptions
			.key("cacheReloadTimeBlackList")
			.stringType()
			.defaultValue("");

	/** The scan limit handed to the ALL cache's reload configuration. */
	public static final ConfigOption<Integer> CACHE_SCAN_LIMIT = ConfigOptions
			.key("cacheScanLimit")
			.intType()
			.defaultValue(100);
}
