package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Helpers for the contexts that a table factory is given.
 */
public class ContextUtil {

	/**
	 * Returns a context whose table options spell each key that equals, ignoring case, one of the
	 * factory's option keys as that option declares it. Every other key stays as written.
	 */
	public static DynamicTableFactory.Context normalizeContext(
			DynamicTableFactory factory, DynamicTableFactory.Context context) {
		Map<String, String> declaredKeys = new HashMap<>();
		for (ConfigOption<?> option : factory.requiredOptions()) {
			declaredKeys.put(option.key().toLowerCase(), option.key());
		}
		for (ConfigOption<?> option : factory.optionalOptions()) {
			declaredKeys.put(option.key().toLowerCase(), option.key());
		}
		Map<String, String> options = new HashMap<>();
		for (Map.Entry<String, String> entry : context.getCatalogTable().getOptions().entrySet()) {
			String key = declaredKeys.getOrDefault(entry.getKey().toLowerCase(), entry.getKey());
			options.put(key, entry.getValue());
		}
		return new FactoryUtil.DefaultDynamicTableContext(
				context.getObjectIdentifier(),
				context.getCatalogTable().copy(options),
				context.getConfiguration(),
				context.getClassLoader(),
				context.isTemporary());
	}
}
