package com.alibaba.ververica.connectors.adb30;

import com.alibaba.ververica.connectors.adb30.sink.Adb30OutputFormat;
import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.types.RowKind;

import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_ACTION_ON_INSERT_ERROR;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_BATCH_SIZE;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_BUFFER_SIZE;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_CONNECTION_MAX_ACTIVE;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_CONNECTION_MAX_WAIT;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_EXCLUDE_UPDATE_FIELDS;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_FLUSH_INTERVAL_MS;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_IGNORE_DELETE;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_MAX_RETRY_TIMES;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_MAX_SINK_TPS;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.OPTIONAL_REPLACE_MODE;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.PASSWORD;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.TABLE_NAME;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.URL;
import static com.alibaba.ververica.connectors.adb30.Adb30Options.USER_NAME;

public class Adb30DynamicTableSink implements DynamicTableSink {

	/**
	 * Options resolved by the factory; values are read from here only when the runtime provider is
	 * requested.
	 */
	private final ReadableConfig config;
	/**
	 * Physical schema only; the factory strips computed columns before passing it in.
	 */
	private final TableSchema tableSchema;

	public Adb30DynamicTableSink(ReadableConfig readableConfig, TableSchema tableSchema) {
		this.config = readableConfig;
		this.tableSchema = tableSchema;
		// Validating here makes a missing or empty url, tableName, userName or password fail while
		// the plan is built, before any writer exists.
		Adb30Options.validateRequiredConfigOptions(config);
	}

	@Override
	public ChangelogMode getChangelogMode(ChangelogMode changelogMode) {
		// UPDATE_BEFORE is left out, so the planner sends only the after-image of an update.
		// Deletes are still accepted and handed on together with the ignoreDelete flag.
		return ChangelogMode.newBuilder()
			.addContainedKind(RowKind.INSERT)
			.addContainedKind(RowKind.DELETE)
			.addContainedKind(RowKind.UPDATE_AFTER)
			.build();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
		String url = config.get(URL);
		String tableName = config.get(TABLE_NAME);
		String userName = config.get(USER_NAME);
		String password = config.get(PASSWORD);
		if (!url.startsWith("jdbc:mysql://")) {
			throw new IllegalArgumentException(String.format("url of %s must starts with jdbc:mysql:// format, but actual url is %s",
					Adb30Options.CONNECTOR_TYPE, url));
		}
		// Unset optional keys fall back to the defaults declared in Adb30Options, for example 10
		// retries, a buffer of 1000, a batch of 1000 and a 3000 ms flush interval.
		int maxRetryTimes = config.get(OPTIONAL_MAX_RETRY_TIMES);
		int bufferSize = config.get(OPTIONAL_BUFFER_SIZE);
		int batchSize = config.get(OPTIONAL_BATCH_SIZE);
		long flushIntervalMs = config.get(OPTIONAL_FLUSH_INTERVAL_MS);
		boolean ignoreDelete = config.get(OPTIONAL_IGNORE_DELETE);
		String excludeUpdateColumnsStr = config.get(OPTIONAL_EXCLUDE_UPDATE_FIELDS);
		boolean replaceMode = config.get(OPTIONAL_REPLACE_MODE);
		int connectionMaxActive = config.get(OPTIONAL_CONNECTION_MAX_ACTIVE);
		long connectionMaxWait = config.get(OPTIONAL_CONNECTION_MAX_WAIT);
		long maxSinkTps = config.get(OPTIONAL_MAX_SINK_TPS);
		DirtyDataStrategy dirtyDataStrategy = config.get(OPTIONAL_ACTION_ON_INSERT_ERROR);

		List<String> excludeUpdateColumns = new ArrayList<>();
		// The default value "" gives an empty list, meaning no columns are excluded. "a,b" gives
		// [a, b], and "a,b," also gives [a, b] because split drops trailing empty strings. Entries
		// are not trimmed, so "a, b" yields " b".
		if (!excludeUpdateColumnsStr.isEmpty()) {
			for (String column : excludeUpdateColumnsStr.split(",")) {
				excludeUpdateColumns.add(column);
			}
		}

		// Arguments are positional, so their order must match the Adb30OutputFormat constructor
		// exactly; for example, swapping bufferSize and batchSize would compile without any error.
		Adb30OutputFormat adb30OutputFormat = new Adb30OutputFormat(
			url, tableName, userName, password,
			maxRetryTimes, bufferSize, batchSize, flushIntervalMs,
			ignoreDelete, excludeUpdateColumns, replaceMode, tableSchema,
			connectionMaxActive, connectionMaxWait, maxSinkTps, dirtyDataStrategy);
		return SinkFunctionProvider.of(new OutputFormatSinkFunction(adb30OutputFormat));
	}

	@Override
	public DynamicTableSink copy() {
		// The new instance shares the same config and schema references and runs required-option
		// validation again.
		return new Adb30DynamicTableSink(
			this.config, this.tableSchema);
	}

	@Override
	public String asSummaryString() {
		return Adb30Options.CONNECTOR_TYPE;
	}
}
