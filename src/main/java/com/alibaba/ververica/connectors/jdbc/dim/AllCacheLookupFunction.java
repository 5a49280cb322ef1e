/*
 * Serves table lookups from an in-memory copy of a whole table, shared by every instance opened
 * with the same table name. open fetches that shared cache, and the first instance to claim its
 * timer flag starts a daemon thread that reloads it at once and again ttlMs after each reload
 * ends. Each reload fills the cache's temporary map through scanTable and then switches it in.
 * eval waits until a load has finished, then reads the key's rows under the cache's read lock and
 * emits each one. close lets only the timer owner stop the reloads, and every instance removes the
 * cache by table name.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.ververica.connectors.common.dim.cache.AllCache;
import com.alibaba.ververica.connectors.common.dim.cache.CacheFactory;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.exception.ConnectorException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.shaded.guava18.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.flink.table.catalog.DataTypeFactory;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.inference.TypeInference;
import org.apache.flink.table.types.inference.TypeStrategies;
import org.apache.flink.table.types.inference.TypeTransformations;
import org.apache.flink.table.types.utils.DataTypeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Lookup function for all cache. */
public abstract class AllCacheLookupFunction<K, V> extends TableFunction<V> {

    private static final Logger LOG = LoggerFactory.getLogger(AllCacheLookupFunction.class);

    /**
     * Shared with other instances of the same table name; its lock, loaded state and timer flag
     * coordinate them.
     */
    private transient AllCache<K, List<V>> allCache;

    private transient CacheFactory cacheFactory;

    /**
     * Stays null in every instance except the one that registered the reload timer, and close uses
     * that to decide ownership.
     */
    private transient ScheduledExecutorService reloadExecutor = null;

    private final CacheStrategy cacheStrategy = CacheStrategy.all();

    private final String tableName;

    private final long ttlMs;

    public AllCacheLookupFunction(String tableName, long ttlMs) {
        this.tableName = tableName;
        this.ttlMs = ttlMs;
    }

    public abstract void openConnection();

    public abstract void closeConnection();

    /**
     * Turns eval's arguments into the cache key; it must yield keys equal to those scanTable
     * writes, or every lookup misses.
     */
    public abstract K geCacheKey(Object... keys);

    /**
     * Fills the given temporary map with all rows of the table grouped by key; any Throwable it
     * throws is stored on the cache by the reload runner.
     */
    public abstract void scanTable(Map<K, List<V>> tempCache) throws SQLException, ClassNotFoundException;

    public abstract List<DataType> getArgumentDataTypes();

    public abstract DataType getOutputDataType();

    @Override
    public TypeInference getTypeInference(DataTypeFactory typeFactory) {
        // Arguments and result are declared with their internal classes, so eval receives and
        // emits Flink's internal data structures rather than external Java types.
        List<DataType> argDataTypes = getArgumentDataTypes().stream().map(type -> DataTypeUtils.transform(type, TypeTransformations.TO_INTERNAL_CLASS)).collect(Collectors.toList());

        return TypeInference.newBuilder()
            .typedArguments(argDataTypes)
            .outputTypeStrategy(TypeStrategies.explicit(DataTypeUtils.transform(getOutputDataType(), TypeTransformations.TO_INTERNAL_CLASS)))
            .build();
    }


    @Override
    public void open(FunctionContext context) throws Exception {
        cacheFactory = CacheFactory.getInstance();
        allCache = (AllCache<K, List<V>>) cacheFactory.getCache(this.tableName, cacheStrategy, true);
        super.open(context);
        openConnection();

        // Only the first instance to find the flag unset starts the reload thread; the others just
        // read the shared cache.
        if (allCache.isRegisteredTimer.compareAndSet(false, true)) {
            reloadExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                    .setNameFormat("allCache-reload")
                    .setDaemon(true)
                    .build());
            // The initial delay of 0 runs the first load immediately; with a fixed delay, each
            // next reload starts ttlMs after the previous one finishes.
            ScheduledFuture<?> future = reloadExecutor.scheduleWithFixedDelay(new Thread(new ReloadCacheRunner()), 0, ttlMs, TimeUnit.MILLISECONDS);
            allCache.setScheduledFuture(future);
        }
    }

    public void eval(Object... keys) {

        try {
            // Polls every 10 ms until a load has been switched in; an exception from
            // isLoadedOrThrowException, or an interrupted sleep, surfaces as ConnectorException.
            while (!allCache.isLoadedOrThrowException()) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new ConnectorException("AllCache exception.", e);
        }

        K cacheKey = this.geCacheKey(keys);

        List<V> values;

        // Reads hold the shared read lock, so they are ordered against any holder of the same
        // cache's write lock.
        allCache.lock.readLock().lock();
        try {
            values = allCache.get(cacheKey);
        } finally {
            allCache.lock.readLock().unlock();
        }
        if (values != null) {
            for (V value : values) {
                collect(value);
            }
        }
    }

    private class ReloadCacheRunner implements Serializable, Runnable {

        @Override
        public void run() {
            // initialize runs before the scan, and switchCache runs afterwards even when the scan
            // failed, once the error has been stored with setException.
            allCache.initialize();

            try {
                scanTable(allCache.getTempCache());
            } catch (Throwable t) {
                ConnectorException e = new ConnectorException("Error happens in reload thread." , t);
                LOG.error("Error happens when scanning all data from MySQL.", e);

                allCache.setException(e);
            }

            allCache.switchCache();
        }
    }

    @Override
    public void close() throws Exception {
        // Only the instance that started the shared reload timer stops it and resets the flag, so
        // the other instances sharing the cache keep being refreshed.
        boolean ownsTimer = reloadExecutor != null;
        try {
            // The strategy is always all(), so these branches run for the owner of the timer; its
            // flag reset in finally lets a later open register a timer again.
            if (cacheStrategy.isAllCache()) {
                ScheduledFuture<?> future = allCache.getScheduledFuture();
                if (future != null && ownsTimer) {
                    future.cancel(true);
                }
                if (null != reloadExecutor && !reloadExecutor.isShutdown()){
                    reloadExecutor.shutdownNow();
                    reloadExecutor = null;
                }
            }
            closeConnection();
        } catch (Exception e) {
            LOG.error("Error happens when shutdown reload executor.", e);
        } finally {
            if (cacheStrategy.isAllCache() && ownsTimer) {
                allCache.isRegisteredTimer.compareAndSet(true, false);
            }
        }
        LOG.info("Release cache of table : {} ", tableName);
        // Runs for every instance, whether or not it owned the timer.
        cacheFactory.removeCache(tableName);

        super.close();
    }
}
