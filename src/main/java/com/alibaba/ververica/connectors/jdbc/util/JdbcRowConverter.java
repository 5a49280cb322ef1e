/*
 * Both directions work by position: field i of the row is column or parameter i + 1, typed by
 * fieldTypes[i]. toInternal reads each column with the getter for its type root and turns SQL
 * nulls into null fields; toExternal binds each field with the matching setter. Dates, times and
 * timestamps use Flink's internal forms: days since epoch, milliseconds of day and TimestampData.
 * Any type root outside the switch throws UnsupportedOperationException, in both directions.
 */
package com.alibaba.ververica.connectors.jdbc.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.TimestampType;

/**
 * Converts between the rows of a JDBC result or statement and Flink's internal rows, one field per
 * column in order.
 */
public class JdbcRowConverter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LogicalType[] fieldTypes;

	public JdbcRowConverter(DataType[] fieldTypes) {
		this(Arrays.stream(fieldTypes).map(DataType::getLogicalType).toArray(LogicalType[]::new));
	}

	public JdbcRowConverter(LogicalType[] fieldTypes) {
		this.fieldTypes = fieldTypes;
	}

	/** The current row of the result set as a row of Flink's internal values. */
	public RowData toInternal(ResultSet resultSet) throws SQLException {
		GenericRowData row = new GenericRowData(fieldTypes.length);
		for (int i = 0; i < fieldTypes.length; i++) {
			// Columns are 1-based in JDBC, hence i + 1.
			Object value = toInternal(resultSet, i + 1, fieldTypes[i]);
			// wasNull must be read right after this column's getter, because primitive getters
			// return 0 or false for SQL NULL; without it, a null INTEGER would land as 0.
			row.setField(i, resultSet.wasNull() ? null : value);
		}
		return row;
	}

	private static Object toInternal(ResultSet rs, int pos, LogicalType type) throws SQLException {
		switch (type.getTypeRoot()) {
			case BOOLEAN:
				return rs.getBoolean(pos);
			case TINYINT:
				return rs.getByte(pos);
			case SMALLINT:
				return rs.getShort(pos);
			case INTEGER:
				return rs.getInt(pos);
			case BIGINT:
				return rs.getLong(pos);
			case FLOAT:
				return rs.getFloat(pos);
			case DOUBLE:
				return rs.getDouble(pos);
			case DECIMAL:
				BigDecimal decimal = rs.getBigDecimal(pos);
				DecimalType decimalType = (DecimalType) type;
				return decimal == null ? null
						: DecimalData.fromBigDecimal(decimal, decimalType.getPrecision(), decimalType.getScale());
			case CHAR:
			case VARCHAR:
				return StringData.fromString(rs.getString(pos));
			case DATE:
				Date date = rs.getDate(pos);
				// Days since epoch as an int: 1970-01-11 gives 10.
				return date == null ? null : (int) date.toLocalDate().toEpochDay();
			case TIME_WITHOUT_TIME_ZONE:
				Time time = rs.getTime(pos);
				// Nanos of day divided by a million give milliseconds of day: 01:00:00 gives
				// 3600000.
				return time == null ? null : (int) (time.toLocalTime().toNanoOfDay() / 1_000_000L);
			case TIMESTAMP_WITHOUT_TIME_ZONE:
				Timestamp timestamp = rs.getTimestamp(pos);
				return timestamp == null ? null : TimestampData.fromTimestamp(timestamp);
			case BINARY:
			case VARBINARY:
				return rs.getBytes(pos);
			default:
				// Reached for type roots not listed, such as ARRAY or
				// TIMESTAMP_WITH_LOCAL_TIME_ZONE, which fails the read of the whole row.
				throw new UnsupportedOperationException("Unsupported type: " + type);
		}
	}

	/** Sets parameter i + 1 of the statement from field i of the row, and returns the statement. */
	public PreparedStatement toExternal(RowData row, PreparedStatement statement) throws SQLException {
		for (int i = 0; i < fieldTypes.length; i++) {
			int pos = i + 1;
			if (row.isNullAt(i)) {
				// Nulls are handled before the switch, so the typed getters below never read a
				// null field.
				statement.setNull(pos, Types.NULL);
				continue;
			}
			LogicalType type = fieldTypes[i];
			switch (type.getTypeRoot()) {
				case BOOLEAN:
					statement.setBoolean(pos, row.getBoolean(i));
					break;
				case TINYINT:
					statement.setByte(pos, row.getByte(i));
					break;
				case SMALLINT:
					statement.setShort(pos, row.getShort(i));
					break;
				case INTEGER:
					statement.setInt(pos, row.getInt(i));
					break;
				case BIGINT:
					statement.setLong(pos, row.getLong(i));
					break;
				case FLOAT:
					statement.setFloat(pos, row.getFloat(i));
					break;
				case DOUBLE:
					statement.setDouble(pos, row.getDouble(i));
					break;
				case DECIMAL:
					DecimalType decimalType = (DecimalType) type;
					statement.setBigDecimal(pos,
							row.getDecimal(i, decimalType.getPrecision(), decimalType.getScale()).toBigDecimal());
					break;
				case CHAR:
				case VARCHAR:
					statement.setString(pos, row.getString(i).toString());
					break;
				case DATE:
					// This is the inverse of the DATE read: the int counts days since epoch, so 10
					// binds 1970-01-11.
					statement.setDate(pos, Date.valueOf(LocalDate.ofEpochDay(row.getInt(i))));
					break;
				case TIME_WITHOUT_TIME_ZONE:
					// The int is milliseconds of day; times a million gives nanos, so 3600000
					// binds 01:00:00.
					statement.setTime(pos, Time.valueOf(LocalTime.ofNanoOfDay(row.getInt(i) * 1_000_000L)));
					break;
				case TIMESTAMP_WITHOUT_TIME_ZONE:
					// The declared precision is needed because how the row stores a timestamp
					// depends on it.
					statement.setTimestamp(pos, row.getTimestamp(i, ((TimestampType) type).getPrecision()).toTimestamp());
					break;
				case BINARY:
				case VARBINARY:
					statement.setBytes(pos, row.getBinary(i));
					break;
				default:
					throw new UnsupportedOperationException("Unsupported type: " + type);
			}
		}
		// The same statement comes back with every parameter set, ready to execute or add to a
		// batch.
		return statement;
	}
}
