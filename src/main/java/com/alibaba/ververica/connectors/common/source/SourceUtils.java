package com.alibaba.ververica.connectors.common.source;

import java.util.Arrays;

import org.apache.flink.table.api.TableSchema;

/**
 * Helpers for the source side of the connectors.
 */
public class SourceUtils {

	/**
	 * Whether the table has a primary key whose columns are all lookup keys, so that a key finds
	 * at most one row.
	 */
	public static boolean hasValidPrimaryKey(TableSchema tableSchema, String[] lookupKeys) {
		return tableSchema.getPrimaryKey()
				.map(pk -> Arrays.asList(lookupKeys).containsAll(pk.getColumns()))
				.orElse(false);
	}
}
