/*
 * Base for JDBC dimension-join fetchers that look rows up by key. The constructor resolves each
 * lookup key's type from the schema and builds one converter for full rows and one for key
 * parameters. flatMap answers from the cache when the key is there; otherwise it runs the prepared
 * query through retryExecuteQuery, emits up to maxFetchResults rows and caches that list under the
 * key. Subclasses supply the connection and data source; connection and statement are rebuilt
 * lazily when the connection is missing or closed, and closeConnection sets isClosed so retries
 * stop.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.ververica.connectors.common.dim.DimJoinFetcher;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.jdbc.util.JdbcRowConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JdbcRowFetcherBase abstract class, responsible for common methods of loading jdbc data.
 */
public abstract class JdbcRowFetcherBase extends DimJoinFetcher<List<RowData>> implements FlatMapFunction<RowData, RowData>, ResultTypeQueryable<RowData> {


	private static final long serialVersionUID = 281376837810034203L;

    private static final Logger LOG = LoggerFactory.getLogger(JdbcRowFetcherBase.class);

    protected final String queryTemplate;

    protected final int maxRetries;

	protected final int maxFetchResults;

    protected final String[] fieldNames;

    protected final DataType[] fieldTypes;

	protected final DataType[] lookupKeyTypes;

	protected final JdbcRowConverter jdbcRowConverter;

	protected final JdbcRowConverter lookupKeyRowConverter;

	protected transient Connection connection = null;

	protected transient PreparedStatement statement;

	/**
	 * Read by retry and reload loops, which may run on a different thread from closeConnection.
	 */
	protected volatile boolean isClosed = false;

	/**
	 * Upper bound, in milliseconds, for the sleep between retry attempts.
	 */
	protected static final long MAX_RETRY_SLEEP_TIME = 5000L;

	protected final TypeInformation<RowData> producedType;

	/**
	 * Decides in subclasses whether a loaded row replaces the key's entry or is appended to it.
	 */
	protected final boolean hasPrimaryKey;

	public JdbcRowFetcherBase(
		String sqlTableName,
		TableSchema tableSchema,
		String[] lookupKeys,
		CacheStrategy cacheStrategy,
		int maxRetries,
		int maxFetchResults,
		String queryTemplate) {
		super(sqlTableName, (RowType) tableSchema.toPhysicalRowDataType().getLogicalType(), lookupKeys, cacheStrategy);
		this.maxRetries = maxRetries;
		this.maxFetchResults = maxFetchResults;

		this.fieldNames = tableSchema.getFieldNames();
		this.fieldTypes = tableSchema.getFieldDataTypes();

		// Each lookup key takes the type of the field with the same name; e.g. fields [id, name,
		// age] with keys [age, id] give [type of age, type of id]. A key that is not a field fails
		// the precondition with IllegalArgumentException.
		this.lookupKeyTypes = new DataType[lookupKeys.length];
		List<String> nameList = Arrays.asList(this.fieldNames);
		for (int i = 0; i < lookupKeys.length; i++) {
			Preconditions.checkArgument(nameList.contains(lookupKeys[i]), "keyName %s can't find in fieldNames %s.",
				lookupKeys[i], nameList);
			int keyIdx = nameList.indexOf(lookupKeys[i]);
			lookupKeyTypes[i] = fieldTypes[keyIdx];
		}

		this.queryTemplate = queryTemplate;
		LOG.info("queryTemplate is : {}", this.queryTemplate);
		this.jdbcRowConverter = new JdbcRowConverter(this.fieldTypes);
		this.lookupKeyRowConverter = new JdbcRowConverter(this.lookupKeyTypes);
		this.hasPrimaryKey = SourceUtils.hasValidPrimaryKey(tableSchema, lookupKeys);
		producedType = InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
	}


	public String getQueryTemplate() {
		return this.queryTemplate;
	}

	@Override
	public void openConnection(Configuration parameters) {
		try {
			createConnectionAndStatement();
		} catch (SQLException e) {
			LOG.error("Fail to open connection for table:" + sqlTableName, e);
			throw new RuntimeException("Fail to open connection for table:" + sqlTableName, e);
		}
	}

	@Override
	public void closeConnection() {
		// Set first so retry loops stop before the connection goes away; closeDataSource runs in
		// finally even if closing the connection throws.
		isClosed = true;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			LOG.error("Fail to close connection for table:" + sqlTableName, e);
			throw new RuntimeException("Fail to close connection for table:" + sqlTableName, e);
		} finally {
			closeDataSource();
		}
	}

	protected void createConnectionAndStatement() throws SQLException {

		// Rebuilds only when there is no usable connection; the old statement is closed and the
		// query is prepared again, because a statement belongs to the connection that created it.
		if (null == this.connection || this.connection.isClosed()) {

			if (statement != null) {
				statement.close();
			}

			this.connection = connectToTable();

			LOG.debug("queryTemplate: {}", queryTemplate);
			statement = connection.prepareStatement(queryTemplate);
		}
	}

	/**
	 * Like createConnectionAndStatement but prepares nothing, for callers that prepare their own
	 * statements, such as the table scan.
	 */
	protected void createConnection() throws SQLException {
		if (null == this.connection || this.connection.isClosed()) {
			this.connection = connectToTable();
		}
	}

	/**
	 * 获取到表的 connection。
	 */
	protected abstract Connection connectToTable();

	/**
	 * dataSource 资源关闭
	 */
	protected abstract void closeDataSource();

	protected abstract String getConnectorType();

	@Override
	public boolean hasPrimaryKey() {
		return hasPrimaryKey;
	}

	@Override
	public TypeInformation<RowData> getProducedType() {
		return producedType;
	}

	@Override
	public void flatMap(RowData row, Collector<RowData> collector) throws Exception {
        Object key = getSourceKey(row);
        if (key == null) {
            LOG.debug("Join {} on empty key of row: {}", getConnectorType(), row);
            return;
        }

        // Any non-null cached list, empty included, ends the lookup here without a query.
        List<RowData> cachedRows = this.cache.get(key);

		if (cachedRows != null) {
            for (RowData cachedRow : cachedRows) {
                collector.collect(cachedRow);
            }
            return;
        }

        // The ResultSet returned by retryExecuteQuery is closed here by try-with-resources.
        try (ResultSet resultSet = retryExecuteQuery(row)) {
			ArrayList<RowData> rowDatas = new ArrayList<>();
			// next() runs before the count check, so with maxFetchResults 2 and five matching
			// rows, rows 1 and 2 are emitted and a third next() advances past a row that is
			// dropped.
			for (int resultCount = 0; resultSet.next() && resultCount < maxFetchResults; ++resultCount) {
				RowData rowData = jdbcRowConverter.toInternal(resultSet);
				rowDatas.add(rowData);
				collector.collect(rowData);
			}
			// Shrinks the backing array to the row count before the list is kept; the list is
			// stored even when no row matched.
			rowDatas.trimToSize();
			this.cache.put(key, rowDatas);
		}
	}

	private ResultSet retryExecuteQuery(RowData keysRow) throws Exception {
        int attemptNum = 0;
        Exception lastError = null;
        while (attemptNum++ < this.maxRetries) {
            // Checked before every attempt, so a closed fetcher fails at once instead of reopening
            // a connection.
            if (isClosed) {
                throw new RuntimeException("JdbcRowFetcher has been closed!");
            }

            try {
                // Reconnects if needed, clears old parameters and binds new ones from the row with
                // the lookup-key converter, whose return value replaces the statement field.
                createConnectionAndStatement();
                statement.clearParameters();
                statement = this.lookupKeyRowConverter.toExternal(keysRow, statement);
                return statement.executeQuery();
            } catch (Exception e) {
                LOG.warn("Error happens when query MySQL, try for the {} time.", attemptNum, e);
                lastError = e;
                try {
                    // Sleeps min(1000 × attempt, 5000) ms between attempts, e.g. 1 s, 2 s and so
                    // on, capped at 5 s from the fifth; there is no sleep after the last attempt
                    // or once the fetcher is closed.
                    if (!isClosed && attemptNum < this.maxRetries) {
                        Thread.sleep(Math.min(1000 * attemptNum, MAX_RETRY_SLEEP_TIME));
                    }
                } catch (InterruptedException interrupted) {
                    // A cancelled task stops retrying and keeps its interrupt flag.
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            }
        }

        // Once every attempt has failed, the last attempt's exception is rethrown.
        assert (lastError != null);
        throw lastError;
    }
}
