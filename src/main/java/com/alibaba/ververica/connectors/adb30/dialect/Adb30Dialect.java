package com.alibaba.ververica.connectors.adb30.dialect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The statements that the "adb3.0" connector runs, in MySQL syntax: names are quoted with
 * backticks and every value is a "?" parameter.
 */
public class Adb30Dialect implements Serializable {

	private static final long serialVersionUID = 1L;

	public String quoteIdentifier(String identifier) {
		return "`" + identifier + "`";
	}

	public String getInsertIntoStatement(String tableName, String[] fieldNames) {
		return "INSERT INTO " + valuesClause(tableName, fieldNames);
	}

	public String getReplaceStatement(String tableName, String[] fieldNames) {
		return "REPLACE INTO " + valuesClause(tableName, fieldNames);
	}

	/**
	 * Inserts a row, or updates each field of the existing row but the excluded ones. When every
	 * field is excluded, the update sets the first unique key to itself, so the existing row stays.
	 */
	public Optional<String> getUpsertStatement(
			String tableName, String[] fieldNames, String[] uniqueKeyFields, String[] excludeUpdateFields) {
		List<String> excluded = Arrays.asList(excludeUpdateFields);
		String updateClause = Arrays.stream(fieldNames)
				.filter(f -> !excluded.contains(f))
				.map(f -> quoteIdentifier(f) + "=VALUES(" + quoteIdentifier(f) + ")")
				.collect(Collectors.joining(", "));
		if (updateClause.isEmpty()) {
			updateClause = quoteIdentifier(uniqueKeyFields[0]) + "=" + quoteIdentifier(uniqueKeyFields[0]);
		}
		return Optional.of(getInsertIntoStatement(tableName, fieldNames) + " ON DUPLICATE KEY UPDATE " + updateClause);
	}

	public String getDeleteStatement(String tableName, String[] conditionFields) {
		return "DELETE FROM " + quoteIdentifier(tableName) + " WHERE " + conditions(conditionFields);
	}

	/** Deletes the rows equal to a row whose fields at the given indexes are null. */
	public String getDeleteStatementWithNull(String tableName, String[] fieldNames, Set<Integer> nullFieldsIndex) {
		String conditionClause = IntStream.range(0, fieldNames.length)
				.mapToObj(i -> quoteIdentifier(fieldNames[i]) + (nullFieldsIndex.contains(i) ? " IS NULL" : " = ?"))
				.collect(Collectors.joining(" AND "));
		return "DELETE FROM " + quoteIdentifier(tableName) + " WHERE " + conditionClause;
	}

	/** Selects the fields of the rows that match the condition fields, or of all rows when there are none. */
	public String getSelectFromStatement(String tableName, String[] selectFields, String[] conditionFields) {
		String sql = "SELECT " + columns(selectFields) + " FROM " + quoteIdentifier(tableName);
		return conditionFields.length == 0 ? sql : sql + " WHERE " + conditions(conditionFields);
	}

	private String valuesClause(String tableName, String[] fieldNames) {
		String placeholders = Arrays.stream(fieldNames).map(f -> "?").collect(Collectors.joining(", "));
		return quoteIdentifier(tableName) + "(" + columns(fieldNames) + ") VALUES (" + placeholders + ")";
	}

	private String columns(String[] fieldNames) {
		return Arrays.stream(fieldNames).map(this::quoteIdentifier).collect(Collectors.joining(", "));
	}

	private String conditions(String[] fieldNames) {
		return Arrays.stream(fieldNames).map(f -> quoteIdentifier(f) + " = ?").collect(Collectors.joining(" AND "));
	}
}
