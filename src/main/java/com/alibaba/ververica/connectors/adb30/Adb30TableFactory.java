/*
 * Registers the Flink table factory for the "adb3.0" identifier, creating both the sink and the
 * lookup source. Both create methods normalize the context and validate the options against the
 * required and optional sets declared here. Each then passes the physical schema and the resolved
 * options to its table class. The sink and the source share one option set, so a key meant for
 * only one side is still accepted on the other.
 */
package com.alibaba.ververica.connectors.adb30;

import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

public class Adb30TableFactory implements DynamicTableSourceFactory, DynamicTableSinkFactory {

	@Override
	public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
		// Normalization happens before the helper is built, so the helper validates the normalized
		// options.
		context = ContextUtil.normalizeContext(this, context);
		FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
		ReadableConfig config = helper.getOptions();
		// FactoryUtil's validate rejects any key that is not in requiredOptions or optionalOptions
		// and any required key that is absent. Adding a new option therefore also means listing it
		// here.
		helper.validate();

		// Computed columns are removed, so field indices used by the sink and by the lookup keys
		// refer to physical columns only.
		TableSchema physicalSchema = TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
		return new Adb30DynamicTableSink(
			config, physicalSchema);
	}

	@Override
	public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {
		context = ContextUtil.normalizeContext(this, context);
		FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
		ReadableConfig config = helper.getOptions();
		helper.validate();

		TableSchema physicalSchema = TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
		return new Adb30DynamicTableSource(config, physicalSchema);
	}

	@Override
	public String factoryIdentifier() {
		return Adb30Options.CONNECTOR_TYPE;
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		// Only membership matters for validation. The emptiness of each value is checked later by
		// Adb30Options.
		Set<ConfigOption<?>> requiredOptions = new HashSet<>();
		requiredOptions.add(Adb30Options.USER_NAME);
		requiredOptions.add(Adb30Options.PASSWORD);
		requiredOptions.add(Adb30Options.TABLE_NAME);
		requiredOptions.add(Adb30Options.URL);
		return requiredOptions;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		// The DimOptions cache keys are listed so that createCacheConfig in the source can read
		// them without validate rejecting them.
		Set<ConfigOption<?>> optionalOptions = new HashSet<>();
		optionalOptions.add(Adb30Options.OPTIONAL_MAX_RETRY_TIMES);
		optionalOptions.add(Adb30Options.OPTIONAL_BUFFER_SIZE);
		optionalOptions.add(Adb30Options.OPTIONAL_BATCH_SIZE);
		optionalOptions.add(Adb30Options.OPTIONAL_FLUSH_INTERVAL_MS);
		optionalOptions.add(Adb30Options.OPTIONAL_IGNORE_DELETE);
		optionalOptions.add(Adb30Options.OPTIONAL_EXCLUDE_UPDATE_FIELDS);
		optionalOptions.add(Adb30Options.OPTIONAL_REPLACE_MODE);
		optionalOptions.add(Adb30Options.OPTIONAL_CONNECTION_MAX_ACTIVE);
		optionalOptions.add(Adb30Options.OPTIONAL_CONNECTION_MAX_WAIT);
		optionalOptions.add(Adb30Options.OPTIONAL_MAX_SINK_TPS);
		optionalOptions.add(Adb30Options.OPTIONAL_ACTION_ON_INSERT_ERROR);
		optionalOptions.add(DimOptions.MAX_CACHE_SIZE);
		optionalOptions.add(DimOptions.CACHE_TYPE);
		optionalOptions.add(DimOptions.CACHE_TTL);
		optionalOptions.add(DimOptions.CACHE_EMPTY);
		optionalOptions.add(DimOptions.CACHE_RELOAD_TIME_BLACKLIST);
		optionalOptions.add(DimOptions.CACHE_SCAN_LIMIT);
		optionalOptions.add(Adb30Options.OPTIONAL_JOIN_MAX_ROWS);
		return optionalOptions;
	}
}
