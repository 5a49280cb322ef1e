/*
 * Tests lookup joins from adb3.0 dimension tables key by key. Each test recreates the server
 * tables, starts one streaming job that left-joins a probe stream with the dimension table, then
 * feeds keys through a static queue and reads the joined rows back from the job's result iterator.
 * The queue is static because the test thread and the source running inside the local job share
 * it. Each lookup sends its key and then END, and reads until END's row returns, so one lookup's
 * rows never mix with the next one's.
 */
package com.alibaba.ververica.connectors.adb30;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.api.Schema;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Lookup joins against adb3.0 tables on the stand-in, per key and from a full-table cache. */
public class Adb30LookupTest extends Adb30TestBase {

	/** The probe keys; a lookup of this key finds no row and marks the end of a probe. */
	private static final BlockingQueue<Integer> PROBES = new LinkedBlockingQueue<>();
	/**
	 * The base class sets a parallelism of 1, so END's row can only arrive after every row joined
	 * with the key sent before it.
	 */
	private static final int END = -1;

	/**
	 * Set by join, which every test calls, so stopJob always has an iterator to close.
	 */
	private CloseableIterator<Row> joined;

	@Before
	public void createTables() throws Exception {
		// The queue outlives each test, so keys left over from a failed test would otherwise be
		// emitted into the next job.
		PROBES.clear();
		recreate("dim_multi", "id INT, name VARCHAR(20)");
		// Key 1 has three rows and key 2 has one, so a single key can join several rows.
		jdbc("INSERT INTO dim_multi VALUES (?, ?), (?, ?), (?, ?), (?, ?)", 1, "a", 1, "b", 1, "c", 2, "d");
		recreate("dim_pk", "id INT PRIMARY KEY, name VARCHAR(20)");
		jdbc("INSERT INTO dim_pk VALUES (?, ?)", 1, "old");
	}

	@After
	public void stopJob() throws Exception {
		joined.close();
	}

	@Test
	public void perKeyLookupsWithoutCache() throws Exception {
		// A maxJoinRows of 2 caps key 1 at two of its three rows, so the test checks only the
		// count and not which names come back.
		join("dim_multi", "'maxJoinRows' = '2'");
		assertEquals(2, lookup(1).size());
		assertEquals(Arrays.asList("d"), lookup(2));
		// Key 9 has no row, so the left join keeps the probe with a null name, which
		// String.valueOf turns into "null".
		assertEquals(Arrays.asList("null"), lookup(9));
	}

	@Test
	public void lruCacheServesAKeyUntilItsTtlEnds() throws Exception {
		join("dim_pk", "'cache' = 'LRU', 'cacheTTLMs' = '3000'");
		assertEquals(Arrays.asList("old"), lookup(1));
		// The update lands after key 1 is cached, so a lookup within the 3000 ms ttl still sees
		// "old". After the 3500 ms sleep the entry has expired and the lookup reads "new".
		jdbc("UPDATE dim_pk SET name = ? WHERE id = ?", "new", 1);
		assertEquals(Arrays.asList("old"), lookup(1));
		Thread.sleep(3500);
		assertEquals(Arrays.asList("new"), lookup(1));
	}

	@Test
	public void allCacheJoinsEveryRowOfAKeyAndReloadsAfterItsTtl() throws Exception {
		join("dim_multi", "'cache' = 'ALL', 'cacheTTLMs' = '1000'");
		// The whole table is cached, so all three rows of key 1 are joined and none is capped.
		assertEquals(Arrays.asList("a", "b", "c"), lookup(1));
		assertEquals(Arrays.asList("null"), lookup(9));
		jdbc("UPDATE dim_multi SET name = ? WHERE id = ?", "e", 2);
		// Three seconds against a 1000 ms ttl leaves room for at least one reload before key 2 is
		// probed.
		Thread.sleep(3000);
		assertEquals(Arrays.asList("e"), lookup(2));
	}

	@Test
	public void allCacheIsNotReloadedWithinABlacklistedRange() throws Exception {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
		LocalTime now = LocalTime.now();
		// The range runs from one hour before now to one hour after, so the reload falls inside
		// it. For example, at 10:15 it is "09:15->11:15", and at 23:30 it is "22:30->00:30", a
		// range that crosses midnight.
		String blacklist = now.minusHours(1).format(format) + "->" + now.plusHours(1).format(format);
		join("dim_pk", "'cache' = 'ALL', 'cacheTTLMs' = '500', 'cacheReloadTimeBlackList' = '" + blacklist + "'");
		assertEquals(Arrays.asList("old"), lookup(1));
		jdbc("UPDATE dim_pk SET name = ? WHERE id = ?", "new", 1);
		Thread.sleep(2000);
		// The 500 ms ttl has passed four times over, yet the cache still holds "old".
		assertEquals(Arrays.asList("old"), lookup(1));
	}

	/** Starts a job that joins each probe key with the rows of the server table. */
	private void join(String serverTable, String options) {
		createTable("dim", "id INT, name VARCHAR", "'tableName' = '" + serverTable + "', " + options);
		// The PROCTIME column gives the probe the time attribute that FOR SYSTEM_TIME AS OF needs.
		tEnv.createTemporaryView("probe", tEnv.fromDataStream(env.addSource(new ProbeSource(), Types.INT),
				Schema.newBuilder().columnByExpression("proc", "PROCTIME()").build()));
		// collect starts the job and returns an iterator over its rows.
		joined = tEnv.executeSql("SELECT p.f0, d.name FROM probe AS p "
				+ "LEFT JOIN dim FOR SYSTEM_TIME AS OF p.proc AS d ON p.f0 = d.id").collect();
	}

	/** The names joined with the key, sorted; "null" when none is. */
	private List<String> lookup(int key) {
		PROBES.add(key);
		PROBES.add(END);
		List<String> names = new ArrayList<>();
		// next blocks until the job emits a row. The END row is consumed here and is not added to
		// the names.
		for (Row row = joined.next(); !row.getField(0).equals(END); row = joined.next()) {
			names.add(String.valueOf(row.getField(1)));
		}
		// Sorting keeps the assertions from depending on the order in which the join emits a key's
		// rows.
		Collections.sort(names);
		return names;
	}

	/** Emits the keys put into PROBES until the job is cancelled. */
	private static class ProbeSource implements SourceFunction<Integer> {
		private volatile boolean running = true;

		@Override
		public void run(SourceContext<Integer> context) throws Exception {
			while (running) {
				// Polling with a timeout, instead of blocking, lets the loop re-check running and
				// stop soon after cancel.
				Integer key = PROBES.poll(50, TimeUnit.MILLISECONDS);
				if (key != null) {
					context.collect(key);
				}
			}
		}

		@Override
		public void cancel() {
			running = false;
		}
	}
}
