/*
 * Defines the "adb3.0" connector identifier, the MySQL driver class, connection-pool constants and
 * every option key with its default. The sink, the source and the factory all share these
 * definitions. validateRequiredConfigOptions checks the four required string options, failing on
 * the first one that is missing or empty. buildDataSourceFromOptions checks the URL prefix and
 * builds a DBCP BasicDataSource from the URL, the credentials and the pool-size options, together
 * with fixed validation and eviction settings.
 */
package com.alibaba.ververica.connectors.adb30;

import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.StringUtils;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;

public class Adb30Options extends VervericaTableOptions {

	public static final String CONNECTOR_TYPE = "adb3.0";

	public static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";

	public static final int CONNECTION_INITIAL_SIZE = 1;
	public static final int CONNECTION_MIN_IDLE = 0;
	public static final int CONNECTION_CHECK_TIMEOUT_SECONDS = 10;

	public static final long MAX_RETRY_SLEEP_TIME = 5000L;

	// Connector IO options
	public static final ConfigOption<String> URL = ConfigOptions
			.key("url")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<String> TABLE_NAME = ConfigOptions
			.key("tableName")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<String> USER_NAME = ConfigOptions
			.key("userName")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<String> PASSWORD = ConfigOptions
			.key("password")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<Integer> OPTIONAL_MAX_RETRY_TIMES = ConfigOptions
			.key("maxRetryTimes")
			.intType()
			.defaultValue(10);

	public static final ConfigOption<Integer> OPTIONAL_BUFFER_SIZE = ConfigOptions
			.key("bufferSize")
			.intType()
			.defaultValue(1000);

	public static final ConfigOption<Integer> OPTIONAL_BATCH_SIZE = ConfigOptions
			.key("batchSize")
			.intType()
			.defaultValue(1000);

	public static final ConfigOption<Long> OPTIONAL_FLUSH_INTERVAL_MS = ConfigOptions
			.key("flushIntervalMs")
			.longType()
			.defaultValue(3000L);

	public static final ConfigOption<Boolean> OPTIONAL_IGNORE_DELETE = ConfigOptions
			.key("ignoreDelete")
			.booleanType()
			.defaultValue(false);

	/**
	 * A comma-separated list of column names, split by the sink. The empty default excludes no
	 * columns.
	 */
	public static final ConfigOption<String> OPTIONAL_EXCLUDE_UPDATE_FIELDS = ConfigOptions
			.key("excludeUpdateColumns")
			.stringType()
			.defaultValue("");

	public static final ConfigOption<Boolean> OPTIONAL_REPLACE_MODE = ConfigOptions
			.key("replaceMode")
			.booleanType()
			.defaultValue(true);

	public static final ConfigOption<Integer> OPTIONAL_CONNECTION_MAX_ACTIVE = ConfigOptions
			.key("connectionMaxActive")
			.intType()
			.defaultValue(40);

	public static final ConfigOption<Long> OPTIONAL_CONNECTION_MAX_WAIT = ConfigOptions
			.key("connectionMaxWait")
			.longType()
			.defaultValue(15000L);

	public static final ConfigOption<Long> OPTIONAL_MAX_SINK_TPS = ConfigOptions
			.key("maxSinkTps")
			.longType()
			.defaultValue(-1L);

	/**
	 * Enum option; its value must be a DirtyDataStrategy constant name, and it defaults to
	 * EXCEPTION.
	 */
	public static final ConfigOption<DirtyDataStrategy> OPTIONAL_ACTION_ON_INSERT_ERROR = ConfigOptions
			.key("actionOnInsert")
			.enumType(DirtyDataStrategy.class)
			.defaultValue(DirtyDataStrategy.EXCEPTION);

	// dim
	public static final ConfigOption<Integer> OPTIONAL_JOIN_MAX_ROWS = ConfigOptions
			.key("maxJoinRows")
			.intType()
			.defaultValue(1024);

	/**
	 * 校验jdbc相关配置，不可跳过校验
	 */
	public static void validateRequiredConfigOptions(ReadableConfig config) {
		// The checks run in this order, so when several options are missing only url is reported.
		validateRequiredConfigOption(config, URL);
		validateRequiredConfigOption(config, TABLE_NAME);
		validateRequiredConfigOption(config, USER_NAME);
		validateRequiredConfigOption(config, PASSWORD);
	}

	/**
	 * Uses two separate checks: a key that is not set at all gets a "Could not find" message, and
	 * a key that is set but empty gets the "should not be null or empty" message.
	 */
	public static void validateRequiredConfigOption(ReadableConfig config, ConfigOption<String> configOption) {
		if (!config.getOptional(configOption).isPresent()) {
			throw new IllegalArgumentException(String.format("Could not find required option: %s", configOption.key()));
		}
		if (StringUtils.isEmpty(config.get(configOption))) {
			throw new IllegalArgumentException(String.format("Required option %s should not be null or empty.",
					configOption.key()));
		}
	}

	/**
	 * Expects a config that has already passed validateRequiredConfigOptions, because url is
	 * dereferenced with no null check.
	 */
	public static BasicDataSource buildDataSourceFromOptions(ReadableConfig config) {
		String url = config.get(URL);
		String userName = config.get(USER_NAME);
		String password = config.get(PASSWORD);
		if (!url.startsWith("jdbc:mysql://")) {
			throw new IllegalArgumentException(String.format("url of %s must starts with jdbc:mysql:// format, but actual url is %s",
					Adb30Options.CONNECTOR_TYPE, url));
		}
		int connectionMaxActive = config.get(OPTIONAL_CONNECTION_MAX_ACTIVE);
		long connectionMaxWait = config.get(OPTIONAL_CONNECTION_MAX_WAIT);

		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setUrl(url);
		dataSource.setUsername(userName);
		dataSource.setPassword(password);
		dataSource.setDriverClassName(Adb30Options.DRIVER_CLASS);
		// Max idle is set equal to max active (default 40), so idle connections up to the pool
		// limit are kept rather than closed when they are returned.
		dataSource.setMaxActive(connectionMaxActive);
		dataSource.setMaxIdle(connectionMaxActive);
		dataSource.setMaxWait(connectionMaxWait);

		// 初始化以及最小空闲连接数
		dataSource.setInitialSize(Adb30Options.CONNECTION_INITIAL_SIZE);
		dataSource.setMinIdle(Adb30Options.CONNECTION_MIN_IDLE);

		// Connections are checked with "select 1" only by the idle evictor, not on borrow or
		// return, so a connection that has gone stale between evictor runs can still be handed
		// out.
		dataSource.setPoolPreparedStatements(false);
		dataSource.setValidationQuery("select 1");

		dataSource.setTestWhileIdle(true);
		dataSource.setTestOnBorrow(false);
		dataSource.setTestOnReturn(false);

		// The evictor runs every 180000 ms (3 minutes), tests up to 10 connections per run and
		// removes any that have been idle for more than 3600000 ms (1 hour).
		dataSource.setTimeBetweenEvictionRunsMillis(180000L);
		dataSource.setMinEvictableIdleTimeMillis(3600000L);
		dataSource.setNumTestsPerEvictionRun(10);
		// A borrowed connection that is not returned within 300 seconds is reclaimed by the pool.
		dataSource.setRemoveAbandoned(true);
		dataSource.setRemoveAbandonedTimeout(300);
		return dataSource;
	}
}
