/*
 * Connects a full-load lookup cache to an Adb3.0 table through a JDBC base class. The constructor
 * builds the select statement from the schema's field names with no key columns. connectToTable
 * and closeDataSource give the base class connections from one data source per table name, held in
 * a static pool and guarded by a class-wide lock.
 */
package com.alibaba.ververica.connectors.adb30.dim;

import com.alibaba.ververica.connectors.adb30.Adb30Options;
import com.alibaba.ververica.connectors.adb30.dialect.Adb30Dialect;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.jdbc.dim.JdbcAllCacheRowFetcherBase;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The implementation of {@link RowFetcher} connect to Adb3.0, use fullLoad cache strategy. */
public class Adb30AllCacheRowFetcher extends JdbcAllCacheRowFetcherBase {

	private static final long serialVersionUID = 281376837810034203L;

	private static final Logger LOG = LoggerFactory.getLogger(Adb30RowFetcher.class);

	/**
	 * Static, so every instance in the JVM shares it. Entries are keyed only by sqlTableName, so a
	 * second fetcher for the same name reuses the first data source whatever its own config says.
	 */
	private static final ConnectionPool<BasicDataSource> DATASOURCE_POOL = new ConnectionPool<>();

	/**
	 * Transient, so it is not serialized and is set again on each connectToTable call. It records
	 * which pooled data source closeDataSource should close.
	 */
	private transient BasicDataSource dataSource = null;

	private final ReadableConfig config;

	public Adb30AllCacheRowFetcher(
			String sqlTableName,
			TableSchema tableSchema,
			String[] lookupKeys,
			CacheAllReloadConf reloadConf,
			int maxRetries,
			int maxFetchResults,
			ReadableConfig config) {
		// An empty key array is passed where the lookup fetcher passes lookupKeys, since this
		// fetcher loads the whole table.
		super(sqlTableName, tableSchema, lookupKeys, reloadConf, maxRetries, maxFetchResults,
				new Adb30Dialect().getSelectFromStatement(sqlTableName,
						tableSchema.getFieldNames(),
						new String[0])
		);
		this.config = config;
	}

	@Override
	protected Connection connectToTable() {
		try {
			// The class lock makes the contains-then-put step atomic, so two instances for one
			// table name cannot both build a data source. closeDataSource takes the same lock.
			synchronized (Adb30AllCacheRowFetcher.class) {
				if (DATASOURCE_POOL.contains(sqlTableName)) {
					dataSource = DATASOURCE_POOL.get(sqlTableName);
				} else {
					dataSource = Adb30Options.buildDataSourceFromOptions(config);
					DATASOURCE_POOL.put(sqlTableName, dataSource);
				}
				return dataSource.getConnection();
			}
		} catch (Exception e) {
			LOG.error("Exception while creating connection to adb3.0", e);
			// A failure in building the data source or in getting a connection is logged, then
			// rethrown unchecked with the connector error message and the original cause.
			throw new RuntimeException(ConnectorErrors.INST.initConnectionPoolError(Adb30Options.CONNECTOR_TYPE), e);
		}
	}

	@Override
	protected void closeDataSource() {
		synchronized (Adb30AllCacheRowFetcher.class) {
			// Only an instance whose remove call succeeds closes the data source. A SQLException
			// on close is logged and not rethrown.
			if (DATASOURCE_POOL.remove(sqlTableName)) {
				if (dataSource != null) {
					try {
						dataSource.close();
					} catch (SQLException e) {
						LOG.error("", e);
					}
				}
			}
		}
	}

	@Override
	protected String getConnectorType() {
		return Adb30Options.CONNECTOR_TYPE;
	}
}
