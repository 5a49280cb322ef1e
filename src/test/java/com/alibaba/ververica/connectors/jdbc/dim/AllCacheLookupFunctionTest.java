/*
 * Tests AllCacheLookupFunction through NamesLookup, whose scanTable puts one entry, key 1 mapped
 * to a and b, and counts each scan in a static counter. Two instances built with the same table
 * name serve lookups from one scan. A reload keeps running while the instance that started it
 * stays open. A failed scan comes out of eval. Each instance is opened with a FunctionContext
 * holding no runtime context, and emits into a ListCollector.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.ververica.connectors.common.exception.ConnectorException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.types.DataType;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A caller's own all-cache lookup function, built on AllCacheLookupFunction. */
public class AllCacheLookupFunctionTest {

	/**
	 * Static, so scans from every instance add up. The first test resets it before counting.
	 */
	private static final AtomicInteger SCANS = new AtomicInteger();

	@Test
	public void lookupsOfAllInstancesAreServedFromOneSharedScan() throws Exception {
		SCANS.set(0);
		NamesLookup first = new NamesLookup("names", false, 60000);
		NamesLookup second = new NamesLookup("names", false, 60000);
		List<String> joined = new ArrayList<>();
		second.setCollector(new ListCollector<>(joined));
		first.open(new FunctionContext(null));
		second.open(new FunctionContext(null));
		second.eval(1);
		second.eval(2);
		// Key 1 emits a and b; key 2 has no entry and emits nothing.
		assertEquals(Arrays.asList("a", "b"), joined);
		// Two instances were opened, yet only one scan ran.
		assertEquals(1, SCANS.get());
		first.close();
		second.close();
	}

	@Test
	public void anInstanceThatDidNotStartTheReloadLeavesItRunningWhenItCloses() throws Exception {
		// A 50 ms ttl makes reloads repeat many times within the 500 ms sleep.
		NamesLookup owner = new NamesLookup("reloaded", false, 50);
		NamesLookup other = new NamesLookup("reloaded", false, 50);
		owner.open(new FunctionContext(null));
		other.open(new FunctionContext(null));
		other.setCollector(new ListCollector<>(new ArrayList<>()));
		other.eval(1);
		other.close();
		int scansAtClose = SCANS.get();
		Thread.sleep(500);
		owner.close();
		// The scan count still grows after the other instance closes, so the reload run by the
		// owner kept going until the owner closed.
		assertTrue(SCANS.get() > scansAtClose);
	}

	@Test
	public void anErrorInScanTableComesOutOfEval() throws Exception {
		NamesLookup failing = new NamesLookup("failing", true, 60000);
		failing.open(new FunctionContext(null));
		try {
			failing.eval(1);
			fail("eval must throw what scanTable threw");
		} catch (ConnectorException e) {
			// The SQLException sits two causes below the ConnectorException that eval throws.
			assertEquals("scan failed", e.getCause().getCause().getMessage());
		} finally {
			failing.close();
		}
	}

	private static class NamesLookup extends AllCacheLookupFunction<Integer, String> {
		private final boolean failing;

		NamesLookup(String tableName, boolean failing, long ttlMs) {
			super(tableName, ttlMs);
			this.failing = failing;
		}

		@Override
		public void scanTable(Map<Integer, List<String>> tempCache) throws SQLException {
			if (failing) {
				throw new SQLException("scan failed");
			}
			SCANS.incrementAndGet();
			tempCache.put(1, Arrays.asList("a", "b"));
		}

		@Override
		public Integer geCacheKey(Object... keys) {
			// Takes the first lookup argument as the Integer cache key.
			return (Integer) keys[0];
		}

		@Override
		public void openConnection() {
		}

		@Override
		public void closeConnection() {
		}

		@Override
		public List<DataType> getArgumentDataTypes() {
			// One INT argument and a STRING result, matching the Integer keys and String rows of
			// this lookup.
			return Collections.singletonList(DataTypes.INT());
		}

		@Override
		public DataType getOutputDataType() {
			return DataTypes.STRING();
		}
	}
}
