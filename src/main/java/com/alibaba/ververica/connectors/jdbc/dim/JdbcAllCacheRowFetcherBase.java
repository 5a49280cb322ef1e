/*
 * Keeps a whole JDBC table in a shared all-rows cache and answers dimension joins from it. The
 * constructor registers a reload runner with the reload configuration. Each run checks the reload
 * blacklist, scans the table with scanTemplate into a freshly initialized cache and switches it
 * in, retrying with growing sleeps. flatMap drops rows with a null key, waits until a load has
 * finished, then reads the key's rows under the cache's read lock and emits them.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.cache.ListAllCache;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;
import com.alibaba.ververica.connectors.common.util.DateUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads all rows of the table into cache, and gets join results from cache.
 */
public abstract class JdbcAllCacheRowFetcherBase extends JdbcRowFetcherBase {

    private static final long serialVersionUID = 6941593589582551911L;

    private static final Logger LOG = LoggerFactory.getLogger(JdbcAllCacheRowFetcherBase.class);

    private final String scanTemplate;

    public JdbcAllCacheRowFetcherBase(
        String sqlTableName,
        TableSchema tableSchema,
        String[] lookupKeys,
        CacheAllReloadConf reloadConf,
        int maxRetries,
        int maxFetchResults,
        String scanTemplate) {
        // The strategy is the all-rows kind with the reload TTL, and scanTemplate is also handed
        // to the parent as its query template.
        super(sqlTableName, tableSchema, lookupKeys, CacheStrategy.all(reloadConf.ttlMs), maxRetries, maxFetchResults, scanTemplate);
        setAllCacheReloadRunner(new ReloadCacheRunner(), reloadConf);
        this.scanTemplate = scanTemplate;
        LOG.info("scanTemplate is : {}", this.scanTemplate);
    }

    @Override
    public void flatMap(RowData row, Collector<RowData> collector) throws Exception {
        Object key = getSourceKey(row);
        if (key == null) {
            LOG.debug("Join {} on an empty key of row: {}", getConnectorType(), row);
            return;
        }

        // Polls every 10 ms until a load has been switched in; an exception from
        // isLoadedOrThrowException ends the call.
        while (!allCacheHandler.isLoadedOrThrowException()) {
            Thread.sleep(10);
        }

        List<RowData> cachedRows;

        // The read lock orders this lookup against any holder of the handler's write lock.
        allCacheHandler.lock.readLock().lock();
        try {
            cachedRows = allCacheHandler.get(key);
        } finally {
            allCacheHandler.lock.readLock().unlock();
        }

        if (cachedRows != null) {
            for (RowData cachedRow : cachedRows) {
                collector.collect(cachedRow);
            }
        }
    }

    /**
     * Called in the finally of every reload attempt, including skipped and failed ones, so
     * subclasses that borrow pooled connections can hand them back here.
     */
    protected void closePooledConnection() {
        // No-op by default.
    }

    protected void updateCache(ResultSet rs) throws Exception {
        RowData resultRow = jdbcRowConverter.toInternal(rs);
        Object key = prepareCacheKey(resultRow);
        // With a primary key each key holds one row and put replaces it; without one, rows sharing
        // a key are appended to that key's list, which needs the handler to be a ListAllCache.
        if (hasPrimaryKey) {
            allCacheHandler.put(key, Collections.singletonList(resultRow));
        } else {
            ((ListAllCache) allCacheHandler).append(key, Collections.singletonList(resultRow));
        }
    }

    private class ReloadCacheRunner extends SerializableRunnable {

        @Override
        public void run() {
            int attemptNum = 0;
            // With maxRetries 3 this runs attempts 1, 2 and 3; a value of 0 or less makes no
            // attempt at all.
            while (attemptNum++ < maxRetries) {

                try {
                    long currentTime = System.currentTimeMillis();
                    // Inside a blacklisted time range, an already loaded cache is kept and this
                    // run ends (the finally still runs), but a first load goes ahead so lookups
                    // are not left waiting.
                    if (DateUtil.isTimeInRange(reloadConf.timeRangeBlackList, currentTime)) {
                        if (allCacheHandler.isLoaded()) {
                            LOG.info("Current time {} is in reload black list, so try to reload one2oneCache next time.", currentTime);
                            return;
                        } else {
                            LOG.info("Current time {} is in reload black list, but this is the first time to load one2oneCache, so still load.", currentTime);
                        }
                    }
                    createConnection();

                    LOG.info("Reloading all data from MySQL '{}' ...", sqlTableName);

                    // The cache is initialized before scanning and switchCache is reached only
                    // after every row was read; a failed attempt initializes again on the next
                    // try.
                    allCacheHandler.initialize();

                    long startTime = System.nanoTime();
                    int readCount = 0;
                    try (PreparedStatement ps = connection.prepareStatement(scanTemplate);
                        ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            readCount += 1;
                            updateCache(rs);
                        }
                    }
                    long endTime = System.nanoTime();

                    // Nanoseconds are divided down to milliseconds, e.g. 2,500,000,000 ns logs as
                    // 2500 ms.
                    LOG.info("Loaded {} rows from MySQL '{}' into cache, used {} ms.",
                        readCount,
                        sqlTableName,
                        (endTime - startTime) / 1000000);

                    allCacheHandler.switchCache();

                    break;
                } catch (Throwable t) {

                    RuntimeException e = new RuntimeException("Error happens in reload thread." , t);
                    // Interrupts and out-of-memory errors are stored on the cache and go straight
                    // to the next attempt with no sleep.
                    if (t instanceof InterruptedException || t instanceof OutOfMemoryError) {
                        LOG.error("Error happens when scanning all data from MySQL.", e);
                        allCacheHandler.setException(e);
                        continue;
                    }

                    // Earlier attempts sleep min(1000 × attempt, 5000) ms, so 1 s after the first
                    // failure and 2 s after the second, and not at all once the fetcher is closed;
                    // the last failure is stored on the cache instead.
                    if (attemptNum < maxRetries) {
                        LOG.warn("Error happens when scanning all data from MySQL, try for the {} time.", attemptNum, e);

                        try {
                            if (!isClosed) {
                                Thread.sleep(Math.min(1000*attemptNum, MAX_RETRY_SLEEP_TIME));
                            }
                        } catch (InterruptedException ex) {
                            LOG.error("Cache reload thread is interrupted", ex);
                            // Restores the interrupt flag before leaving the reload run.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    } else {
                        LOG.error("Error happens when scanning all data from MySQL.", e);
                        allCacheHandler.setException(e);
                    }
                } finally {
                    closePooledConnection();
                }
            }
        }

    }
}
