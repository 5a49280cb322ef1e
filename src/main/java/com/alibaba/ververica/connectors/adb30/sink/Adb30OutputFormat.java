/*
 * Writes Flink table rows to a database table over JDBC, on one of two paths chosen by whether the
 * table schema declares a primary key. With a key, writeRecord copies each row into a buffer keyed
 * by its key values, so only the latest change per key survives. sync then sends the buffered rows
 * as upsert-or-replace statements and delete statements in chunks of batchSize; sync runs after
 * bufferSize records, from a timer every flushIntervalMs, and on close. Without a key, each INSERT
 * or DELETE row is executed at once. Every statement goes through executeSql, which retries,
 * checks the connection and reports metrics; open must run before any write.
 */
package com.alibaba.ververica.connectors.adb30.sink;

import com.alibaba.ververica.connectors.adb30.Adb30Options;
import com.alibaba.ververica.connectors.adb30.dialect.Adb30Dialect;
import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.sink.HasRetryTimeout;
import com.alibaba.ververica.connectors.common.sink.Syncable;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.jdbc.util.JdbcRowConverter;
import com.alibaba.ververica.connectors.jdbc.util.SQLExceptionSkipPolicy;
import com.alibaba.ververica.connectors.jdbc.util.TpsLimitUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Meter;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Syncable through sync, the flush of buffered keyed rows; getRetryTimeout reports
 * zero.
 */
public class Adb30OutputFormat extends RichOutputFormat<RowData>
        implements Syncable, HasRetryTimeout {

    private static final Logger LOG = LoggerFactory.getLogger(Adb30OutputFormat.class);

    /**
     * Static, so every instance in the JVM shares it; open and close touch it only while holding
     * the class monitor, which keeps lookup, creation and removal of an entry from interleaving.
     */
    private static final ConnectionPool<BasicDataSource> DATASOURCE_POOL =
            new ConnectionPool<>();

    private final String dataSourceKey;
    private transient BasicDataSource dataSource = null;
    private transient Connection connection = null;
    private final int connectionMaxActive;
    private final long connectionMaxWait;

    private final String url;
    private final String tableName;
    private final String userName;
    private final String password;

    private final String[] fieldNames;
    private final LogicalType[] fieldTypes;
    private final String[] pkNames;
    /**
     * pkIndices and pkTypes are filled only when a primary key exists and stay null otherwise;
     * position i holds the column index and type of the i-th key column.
     */
    private int[] pkIndices;
    private LogicalType[] pkTypes;
    private final List<String> exceptUpdateFields;
    private final int maxRetryTimes;
    private final int bufferSize;
    private final int batchSize;
    private final long flushIntervalMs;
    private final boolean ignoreDelete;
    private final boolean replaceMode;
    private transient Timer flusher;
    /**
     * Set by the timer thread when a timed flush throws; volatile so the writing thread sees it,
     * and writeRecord rethrows it on the next call.
     */
    private transient volatile Exception flushException = null;
    /**
     * Time of the last finished sync, read by the timer thread to skip a timed flush if a sync
     * already happened within the interval.
     */
    private volatile long lastFlushTime = 0;
    /**
     * Maps a key-only row to the latest full row for that key; both the timer thread and the
     * writing thread use it, always under its own monitor.
     */
    private final Map<RowData, RowData> mapReduceBuffer = new HashMap<>();
    private final long maxSinkTps;
    private final DirtyDataStrategy dirtyDataStrategy;

    /**
     * Parallelism given to open; the TPS limiter uses it to share maxSinkTps among subtasks.
     */
    private int numTasks = 1;

    /**
     * Counts keyed records since the last sync, including ones that replaced an earlier row with
     * the same key, so a sync can fire before the buffer holds bufferSize distinct keys.
     */
    private long currentCount = 0;
    private Meter outTps;
    private Meter outBps;
    private Counter sinkSkipCounter;
    private SimpleGauge latencyGauge;
    private Counter deleteCounter;

    private final String insertStatement;
    /**
     * upsertStatement, replaceStatement and deleteStatement are built only when a primary key
     * exists and remain null otherwise; insertStatement is always built.
     */
    private String upsertStatement;
    private String replaceStatement;
    private String deleteStatement;

    private final JdbcRowConverter rowConverter;
    /**
     * Binds only the key columns, in key order, for delete statements whose parameters are the key
     * rows from the buffer.
     */
    private JdbcRowConverter pkConverter = null;

    protected final RowDataSerializer rowDataSerializer;

    private final Adb30Dialect adb30Dialect;

    public Adb30OutputFormat(
            String url,
            String tableName,
            String userName,
            String password,
            int maxRetryTimes,
            int bufferSize,
            int batchSize,
            long flushIntervalMs,
            boolean ignoreDelete,
            List<String> exceptUpdateFields,
            boolean replaceMode,
            TableSchema tableSchema,
            int connectionMaxActive,
            long connectionMaxWait,
            long maxSinkTps,
            DirtyDataStrategy dirtyDataStrategy) {
        this.url = url;
        this.tableName = tableName;
        this.userName = userName;
        this.password = password;
        // All instances whose url, user, password and table give the same concatenated string
        // share one data source through DATASOURCE_POOL.
        this.dataSourceKey = url + userName + password + tableName;
        this.fieldNames = tableSchema.getFieldNames();
        this.fieldTypes =
                Arrays.asList(tableSchema.getFieldDataTypes()).stream()
                        .map(DataType::getLogicalType)
                        .toArray(LogicalType[]::new);
        this.pkNames =
                tableSchema
                        .getPrimaryKey()
                        .map(pk -> pk.getColumns().toArray(new String[] {}))
                        .orElse(null);
        this.maxRetryTimes = maxRetryTimes;
        this.connectionMaxActive = connectionMaxActive;
        this.connectionMaxWait = connectionMaxWait;
        this.ignoreDelete = ignoreDelete;
        this.batchSize = batchSize;
        this.bufferSize = bufferSize;
        this.flushIntervalMs = flushIntervalMs;
        this.maxSinkTps = maxSinkTps;
        this.replaceMode = replaceMode;
        this.dirtyDataStrategy = dirtyDataStrategy;
        this.adb30Dialect = new Adb30Dialect();

        this.exceptUpdateFields = exceptUpdateFields;

        // Without a primary key none of the key-based statements or converters are built, and
        // writes take the non-buffered path.
        if (this.existsPrimaryKeys()) {
            // Key columns are added to the passed list, which the dialect treats as columns to
            // leave out of the update part of the upsert; the caller's list is changed in place.
            exceptUpdateFields.addAll(Arrays.asList(this.pkNames));
            List<String> nameList = Arrays.asList(this.fieldNames);
            this.pkIndices = new int[pkNames.length];
            this.pkTypes = new LogicalType[pkNames.length];
            for (int i = 0; i < this.pkNames.length; i++) {
                // Every key column must appear among the schema fields; otherwise an
                // IllegalArgumentException stops construction.
                Preconditions.checkArgument(
                        nameList.contains(this.pkNames[i]),
                        "keyName %s can't find in fieldNames %s.",
                        this.pkNames[i],
                        nameList);
                int keyIdx = nameList.indexOf(this.pkNames[i]);
                this.pkIndices[i] = keyIdx;
                this.pkTypes[i] = this.fieldTypes[keyIdx];
            }

            this.pkConverter = new JdbcRowConverter(pkTypes);
            // Optional.get throws NoSuchElementException if the dialect returns no upsert
            // statement.
            this.upsertStatement =
                    adb30Dialect
                            .getUpsertStatement(
                                    tableName,
                                    this.fieldNames,
                                    this.pkNames,
                                    exceptUpdateFields.toArray(new String[] {}))
                            .get();
            this.replaceStatement =
                    adb30Dialect.getReplaceStatement(tableName, this.fieldNames);
            this.deleteStatement = adb30Dialect.getDeleteStatement(tableName, this.pkNames);
        }
        this.insertStatement = adb30Dialect.getInsertIntoStatement(tableName, this.fieldNames);
        this.rowConverter = new JdbcRowConverter(fieldTypes);

        this.rowDataSerializer = new RowDataSerializer(fieldTypes);
    }

    /**
     * Runs on a Timer thread with the first run after flushIntervalMs and repeats every
     * flushIntervalMs; called from open only when a primary key exists.
     */
    protected void scheduleFlusher() {
        this.flusher =
                new Timer(String.format("%s sink buffer flusher", Adb30Options.CONNECTOR_TYPE));
        this.flusher.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Example: with flushIntervalMs 1000 and a sync 400 ms ago, elapsed
                            // 400 is below 1000 and this run does nothing; the next run 1000 ms
                            // later flushes if no other sync happened in between.
                            if (System.currentTimeMillis() - lastFlushTime >= flushIntervalMs) {
                                Adb30OutputFormat.this.sync();
                            }
                        } catch (Exception e) {
                            LOG.error(
                                    String.format(
                                            "%s sink flush buffer to db failed.",
                                            Adb30Options.CONNECTOR_TYPE),
                                    e);
                            // The error is not thrown on the timer thread; it is kept so the next
                            // writeRecord call fails with it.
                            flushException = e;
                        }
                    }
                },
                flushIntervalMs,
                flushIntervalMs);
    }

    @Override
    public long getRetryTimeout() {
        return 0;
    }

    @Override
    public void configure(Configuration configuration) {}

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        LOG.info(
                "Adb30 output format using url="
                        + url
                        + ", tableName="
                        + tableName
                        + ", maxRetryTimes="
                        + maxRetryTimes
                        + ", bufferSize="
                        + bufferSize
                        + ", batchSize="
                        + batchSize
                        + ", connectionMaxActive="
                        + connectionMaxActive
                        + ", connectionMaxWait="
                        + connectionMaxWait
                        + ", flushIntervalMs="
                        + flushIntervalMs
                        + ", excludeUpdateColumns="
                        + exceptUpdateFields
                        + ", ignoreDelete="
                        + ignoreDelete
                        + ", replaceMode="
                        + replaceMode);

        // Holding the class monitor makes the pool lookup, data source creation and first
        // connection atomic with respect to other instances opening or closing.
        synchronized (Adb30OutputFormat.class) {
            this.numTasks = numTasks;
            if (DATASOURCE_POOL.contains(dataSourceKey)) {
                dataSource = DATASOURCE_POOL.get(dataSourceKey);
            } else {
                BasicDataSource basicDataSource = new BasicDataSource();
                basicDataSource.setUrl(this.url);
                basicDataSource.setUsername(this.userName);
                basicDataSource.setPassword(this.password);
                basicDataSource.setDriverClassName(Adb30Options.DRIVER_CLASS);
                basicDataSource.setMaxActive(connectionMaxActive);
                // Max idle equals max active, so idle connections are not dropped below the active
                // limit by the idle cap.
                basicDataSource.setMaxIdle(connectionMaxActive);
                basicDataSource.setMaxWait(connectionMaxWait);
                basicDataSource.setInitialSize(Adb30Options.CONNECTION_INITIAL_SIZE);
                basicDataSource.setMinIdle(Adb30Options.CONNECTION_MIN_IDLE);

                // fixed dbcp settings, not exposed as user options
                basicDataSource.setPoolPreparedStatements(false);
                basicDataSource.setValidationQuery("select 1");
                basicDataSource.setTestWhileIdle(true);
                basicDataSource.setTestOnBorrow(false);
                basicDataSource.setTestOnReturn(false);
                basicDataSource.setTimeBetweenEvictionRunsMillis(180000);
                basicDataSource.setMinEvictableIdleTimeMillis(3600000);
                basicDataSource.setNumTestsPerEvictionRun(10);
                basicDataSource.setRemoveAbandoned(true);
                basicDataSource.setRemoveAbandonedTimeout(300);

                this.dataSource = basicDataSource;
                DATASOURCE_POOL.put(dataSourceKey, this.dataSource);
            }

            // Each instance takes its own connection from the shared data source; a failure is
            // logged and rethrown through ErrorUtils as a connection error.
            try {
                long start = System.currentTimeMillis();
                tryEstablishNewConnection();
                long end = System.currentTimeMillis();
                LOG.info("Get Connection in Open Method " + (end - start));
            } catch (Exception e) {
                LOG.error("Error when establish new connection", e);
                ErrorUtils.throwException(
                        ConnectorErrors.INST.rdsGetConnectionError(Adb30Options.CONNECTOR_TYPE), e);
            }
        }

        // The timed flusher only exists for keyed tables, because only they buffer rows.
        if (this.existsPrimaryKeys()) {
            this.scheduleFlusher();
        }

        outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
        outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), Adb30Options.CONNECTOR_TYPE);
        latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
        sinkSkipCounter = MetricUtils.registerNumRecordsOutErrors(getRuntimeContext());
        deleteCounter = MetricUtils.registerSinkDeleteCounter(getRuntimeContext());
    }

    @Override
    public void writeRecord(RowData record) throws IOException {
        // Fails fast once a timed flush has failed, so rows are not buffered behind a broken
        // flush.
        if (flushException != null) {
            throw new RuntimeException(flushException);
        }
        // Deletes are counted before the path is chosen, so both keyed and non-keyed deletes
        // increment deleteCounter; ignored deletes are neither counted nor written.
        if (record.getRowKind() == RowKind.DELETE) {
            if (ignoreDelete) {
                return;
            } else {
                deleteCounter.inc();
            }
        }

        if (this.existsPrimaryKeys()) {
            currentCount++;
            synchronized (mapReduceBuffer) {
                // The row is copied so the buffered value does not depend on the caller leaving
                // its instance unchanged, and its key is built from the copy; putting an existing
                // key replaces the older row.
                RowData copyRowData = rowDataSerializer.copy(record);
                RowData dupKey = getPrimaryKey(copyRowData);
                this.mapReduceBuffer.put(dupKey, copyRowData);
            }
            // The size check happens outside the buffer lock; sync takes the lock itself.
            if (currentCount >= bufferSize) {
                this.sync();
            }
        } else {
            // Without a key, UPDATE_BEFORE and UPDATE_AFTER rows are rejected, since there is no
            // key to target the update.
            if (record.getRowKind() == RowKind.INSERT) {
                executeSql(insertStatement, Collections.singletonList(record), rowConverter);
            } else if (record.getRowKind() == RowKind.DELETE) {
                eagerDeleteRecord(record);
            } else {
                throw new UnsupportedOperationException(
                        "Only INSERT and DELETE record are supported if keys are not defined");
            }
        }
    }

    private void executeSql(
            String sql, List<RowData> valueList, JdbcRowConverter rowDataConverter) {

        long start = System.currentTimeMillis();

        int retryTime = 0;
        // retryTime is compared and then incremented, so maxRetryTimes 3 gives attempts numbered
        // 1, 2 and 3; a successful batch breaks out at once.
        while (retryTime++ < this.maxRetryTimes) {
            PreparedStatement preparedStatement = null;
            try {
                preparedStatement = connection.prepareStatement(sql);
                for (RowData rowData : valueList) {
                    rowDataConverter.toExternal(rowData, preparedStatement);
                    preparedStatement.addBatch();
                }

                preparedStatement.executeBatch();
                // Throttling runs after each successful batch, using the start time and row count
                // to keep this subtask near its share of maxSinkTps.
                TpsLimitUtils.limitTps(this.maxSinkTps, this.numTasks, start, valueList.size());
                break;
            } catch (SQLException exception) {
                LOG.error(
                        String.format(
                                "Insert into db error, sql: %s, retryTimes: %d", sql, retryTime),
                        exception);

                // After the last attempt the error is passed to SQLExceptionSkipPolicy with the
                // dirty-data strategy and SQL error code; when it judges the rows skippable the
                // skip counter is incremented and the batch is dropped.
                if (retryTime == this.maxRetryTimes) {
                    ConnectorException connectorException =
                            ErrorUtils.getException(
                                    ConnectorErrors.INST.rdsWriteError(
                                            Adb30Options.CONNECTOR_TYPE, sql),
                                    exception);
                    if (SQLExceptionSkipPolicy.judge(
                            dirtyDataStrategy,
                            exception.getErrorCode(),
                            connectorException)) {
                        sinkSkipCounter.inc();
                        LOG.error(connectorException.getErrorMessage() + " sql:" + sql);
                    }
                }
                // 1.Check valid
                try {
                    // A connection that fails the validity check is closed and replaced before the
                    // next attempt; failure to reconnect ends the write with a RuntimeException.
                    if (!connection.isValid(Adb30Options.CONNECTION_CHECK_TIMEOUT_SECONDS)) {
                        tryEstablishNewConnection();
                    }
                } catch (SQLException e) {
                    LOG.error("JDBC connection is not valid, and reestablish connection failed", e);
                    throw new RuntimeException("Reestablish JDBC connection failed", e);
                }

                // 2.sleep 1000ms * retryTime, at most 5000ms
                try {
                    // Example: after attempt 2 the wait is min(2000, MAX_RETRY_SLEEP_TIME) ms, so
                    // the pause grows by a second per attempt up to that cap.
                    Thread.sleep(Math.min(1000 * retryTime, Adb30Options.MAX_RETRY_SLEEP_TIME));
                } catch (Exception e) {
                    // do nothing
                }
            } finally {
                // close statement regardless of success or failure.
                if (null != preparedStatement) {
                    try {
                        preparedStatement.close();
                    } catch (Exception e) {
                        LOG.debug("close statement error", e);
                    }
                }
            }
        }

        // Latency, TPS and byte metrics are reported once per call with the full row count,
        // whether or not an attempt succeeded.
        long end = System.currentTimeMillis();
        if (this.latencyGauge != null) {
            this.latencyGauge.report(end - start, valueList.size());
        }

        if (this.outTps != null) {
            this.outTps.markEvent(valueList.size());
        }

        if (this.outBps != null) {
            // Example: 10 rows and a 80-character statement give 10 × 80 × 2 = 1600 bytes.
            this.outBps.markEvent(valueList.size() * sql.length() * 2); // rough byte estimate
        }
    }

    private void tryEstablishNewConnection() throws SQLException {
        // Needs open to have set the data source; the old connection is closed before a new one is
        // taken from the pool, so each instance holds at most one connection.
        Preconditions.checkNotNull(this.dataSource);
        if (connection != null) {
            connection.close();
        }

        connection = dataSource.getConnection();
    }

    @Override
    public synchronized void sync() throws IOException {
        if (!this.existsPrimaryKeys()) {
            return;
        }
        synchronized (this.mapReduceBuffer) {
            List<RowData> addBuffer = new ArrayList<>();
            List<RowData> deleteBuffer = new ArrayList<>();
            for (Map.Entry<RowData, RowData> entry : this.mapReduceBuffer.entrySet()) {
                // INSERT and UPDATE_AFTER become rows to write, DELETE becomes a key to delete;
                // UPDATE_BEFORE is not expected here and stops the flush with an exception.
                switch (entry.getValue().getRowKind()) {
                    case INSERT:
                    case UPDATE_AFTER:
                        addBuffer.add(entry.getValue());
                        break;
                    case DELETE:
                        // Deletes bind the key row rather than the full row, matching the key-only
                        // parameters of deleteStatement.
                        deleteBuffer.add(entry.getKey());
                        break;
                    default:
                        throw new RuntimeException(
                                "Not supported row kind " + entry.getValue().getRowKind());
                }
            }
            // Writes go before deletes; since the buffer holds one row per key, no key appears in
            // both lists.
            batchAdd(addBuffer);
            batchDelete(deleteBuffer);

            // The buffer is cleared only after both batches finish, so an exception thrown while
            // writing leaves the rows in the buffer.
            this.mapReduceBuffer.clear();
        }

        this.lastFlushTime = System.currentTimeMillis();
        // Resetting the time lets the timer skip its next run when a size-triggered sync has just
        // happened.
        this.currentCount = 0;
    }

    private void batchAdd(List<RowData> addBuffer) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("BatchAdd Size {}.", addBuffer.size());
        }
        // replaceMode picks the replace statement over the upsert; both bind all columns through
        // rowConverter.
        batchExecute(replaceMode ? replaceStatement : upsertStatement, addBuffer, rowConverter);
    }

    private void batchDelete(List<RowData> deleteBuffer) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("BatchDelete Size {}.", deleteBuffer.size());
        }
        batchExecute(deleteStatement, deleteBuffer, pkConverter);
    }

    /**
     * Splits rows into chunks of batchSize, each sent by one executeSql call. Example with
     * batchSize 100 and 250 rows: the loop sends [0,100) and [100,200), stops when endRowIndex
     * reaches 300, and the tail sends [200,250). With exactly 200 rows the loop sends [0,100) and
     * the tail sends [100,200).
     */
    private void batchExecute(
            String sql, List<RowData> rows, JdbcRowConverter rowDataConverter) {
        Preconditions.checkState(this.existsPrimaryKeys());
        if (rows == null || rows.isEmpty()) {
            return;
        }
        int startRowIndex = 0, endRowIndex = batchSize;
        while (endRowIndex < rows.size()) {
            executeSql(sql, rows.subList(startRowIndex, endRowIndex), rowDataConverter);
            startRowIndex = endRowIndex;
            endRowIndex += batchSize;
        }
        if (startRowIndex != rows.size()) {
            executeSql(sql, rows.subList(startRowIndex, rows.size()), rowDataConverter);
        }
    }

    private void eagerDeleteRecord(RowData rowData) throws IOException {
        // Non-keyed deletes match on every column; the statement is built from the indexes of null
        // columns, so it differs from row to row.
        Set<Integer> nullFieldsIndex = new HashSet<>();
        for (int i = 0; i < rowData.getArity(); ++i) {
            if (rowData.isNullAt(i)) {
                nullFieldsIndex.add(i);
            }
        }
        String eagerDeleteTemplate =
                adb30Dialect.getDeleteStatementWithNull(tableName, fieldNames, nullFieldsIndex);

        // Only non-null columns are bound, in column order, so parameter positions shift. Example:
        // with four columns and column 1 null, columns 0, 2 and 3 are bound as parameters 0, 1 and
        // 2 using their own types.
        if (nullFieldsIndex.size() > 0) {
            LogicalType[] types = new LogicalType[rowData.getArity() - nullFieldsIndex.size()];
            GenericRowData param = new GenericRowData(rowData.getArity() - nullFieldsIndex.size());
            int j = 0;
            for (int i = 0; i < rowData.getArity(); ++i) {
                if (!nullFieldsIndex.contains(i)) {
                    types[j] = fieldTypes[i];
                    // The getter reads field i of the original row with that column's type and
                    // stores it at position j of the parameter row.
                    param.setField(j, RowData.createFieldGetter(types[j], i).getFieldOrNull(rowData));
                    j += 1;
                }
            }
            JdbcRowConverter converter = new JdbcRowConverter(types);
            executeSql(eagerDeleteTemplate, Collections.singletonList(param), converter);
        } else {
            // With no nulls every column is bound with the shared converter built for all fields.
            executeSql(eagerDeleteTemplate, Collections.singletonList(rowData), rowConverter);
        }
    }

    @Override
    public void close() throws IOException {
        // The timer is cancelled first so no new timed flush starts, then buffered rows are
        // flushed before the connection is closed.
        if (this.flusher != null) {
            this.flusher.cancel();
            this.flusher = null;
        }
        this.sync();
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            // do nothing
        }

        synchronized (Adb30OutputFormat.class) {
            // Only when remove reports true does this instance close the shared data source and
            // drop its reference; errors while closing are logged, not thrown.
            if (DATASOURCE_POOL.remove(dataSourceKey)) {
                if (!dataSource.isClosed()) {
                    try {
                        dataSource.close();
                    } catch (SQLException e) {
                        LOG.error("", e);
                    }
                    this.dataSource = null;
                }
            }
        }
    }

    private boolean existsPrimaryKeys() {
        // A key with zero columns counts as no key.
        return this.pkNames != null && this.pkNames.length > 0;
    }

    private RowData getPrimaryKey(RowData row) {
        // The key row holds the key column values in key order and serves as the buffer's map key,
        // relying on GenericRowData field-wise equality so rows with the same key values collide.
        GenericRowData keyRow = new GenericRowData(this.pkIndices.length);
        for (int i = 0; i < this.pkIndices.length; i++) {
            Object field = safeGet(row, this.pkIndices[i], this.pkTypes[i]);
            keyRow.setField(i, field);
        }
        return keyRow;
    }

    protected Object safeGet(RowData inRow, int ordinal, LogicalType type) {
        // A null row or a null field yields null without building a field getter.
        if (inRow == null || inRow.isNullAt(ordinal)) {
            return null;
        }
        final RowData.FieldGetter fieldGetter = RowData.createFieldGetter(type, ordinal);
        return fieldGetter.getFieldOrNull(inRow);
    }
}
