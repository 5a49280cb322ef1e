/*
 * Tests the adb3.0 sink by writing changelogs through Flink tables and reading the server tables
 * back over plain JDBC. write feeds a bounded changelog and waits for its job to end, so the
 * assertion sees every change. writeAndKeepRunning leaves its job open, so rows reach the server
 * only through the buffer-size or interval flush, and awaitRows polls until they appear. Each test
 * recreates its server table first, so no test sees another's rows. The last test checks
 * ConnectionPool on its own, without a job.
 */
package com.alibaba.ververica.connectors.adb30;

import com.alibaba.ververica.connectors.common.util.ConnectionPool;

import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.core.execution.JobClient;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Changelogs written through adb3.0 sink tables into the stand-in's tables. */
public class Adb30SinkTest extends Adb30TestBase {

	/**
	 * Tests append a primary key clause when the server table needs one.
	 */
	private static final String COLUMNS = "id INT, name VARCHAR(20), note VARCHAR(20)";

	@Test
	public void primaryKeyTableTakesTheLastChangeOfEachKey() throws Exception {
		recreate("sink_pk", COLUMNS + ", PRIMARY KEY (id)");
		jdbc("INSERT INTO sink_pk VALUES (?, ?, ?)", 1, "x", "old");
		// The keys are written in other cases than the options declare them.
		tEnv.executeSql(String.format("CREATE TABLE sink (%s, PRIMARY KEY (id) NOT ENFORCED) WITH ('connector' = 'adb3.0', "
				+ "'URL' = '%s', 'USERNAME' = '%s', 'Password' = '%s', 'tablename' = 'sink_pk')", COLUMNS, URL, USER, PASSWORD));
		// Trace: keys 2 and 3 are inserted, key 1 changes from (x, old) to (a, n1), and key 2 is
		// deleted, which leaves 1,a,n1 and 3,c,n3.
		write("sink",
				Row.ofKind(RowKind.INSERT, 2, "b", "n2"),
				Row.ofKind(RowKind.INSERT, 3, "c", "n3"),
				Row.ofKind(RowKind.UPDATE_BEFORE, 1, "x", "old"),
				Row.ofKind(RowKind.UPDATE_AFTER, 1, "a", "n1"),
				Row.ofKind(RowKind.DELETE, 2, "b", "n2"));
		assertEquals(Arrays.asList("1,a,n1", "3,c,n3"), rows("sink_pk"));
	}

	@Test
	public void upsertModeKeepsExcludedColumnsAndIgnoresDeletes() throws Exception {
		recreate("sink_upsert", COLUMNS + ", PRIMARY KEY (id)");
		jdbc("INSERT INTO sink_upsert VALUES (?, ?, ?), (?, ?, ?)", 1, "x", "keep", 2, "b", "n2");
		// Key 1 exists before the job, so with replaceMode off it gets the new name but keeps its
		// excluded note. Key 2 exists so that the ignored delete can be seen.
		createTable("sink", COLUMNS + ", PRIMARY KEY (id) NOT ENFORCED", "'tableName' = 'sink_upsert', "
				+ "'replaceMode' = 'false', 'excludeUpdateColumns' = 'note', 'ignoreDelete' = 'true'");
		write("sink",
				Row.ofKind(RowKind.INSERT, 1, "y", "new"),
				Row.ofKind(RowKind.INSERT, 3, "c", "n3"),
				Row.ofKind(RowKind.DELETE, 2, "b", "n2"));
		// Expected rows: key 1 becomes y but keeps "keep", key 3 arrives whole, and key 2 survives
		// its delete.
		assertEquals(Arrays.asList("1,y,keep", "2,b,n2", "3,c,n3"), rows("sink_upsert"));
	}

	@Test
	public void rowsAreFlushedAtBufferSizeAndAtFlushInterval() throws Exception {
		recreate("sink_flush", COLUMNS + ", PRIMARY KEY (id)");
		// With an hour-long interval, only the two-row buffer can bring these rows in within
		// awaitRows's wait.
		createTable("by_size", COLUMNS + ", PRIMARY KEY (id) NOT ENFORCED",
				"'tableName' = 'sink_flush', 'bufferSize' = '2', 'flushIntervalMs' = '3600000'");
		// One row never fills a buffer of 1000, so only the 200 ms interval can write it.
		createTable("by_interval", COLUMNS + ", PRIMARY KEY (id) NOT ENFORCED",
				"'tableName' = 'sink_flush', 'bufferSize' = '1000', 'flushIntervalMs' = '200'");
		JobClient bySize = writeAndKeepRunning("by_size", Row.of(1, "a", "n1"), Row.of(2, "b", "n2"));
		awaitRows("sink_flush", Arrays.asList("1,a,n1", "2,b,n2"));
		// The first job is cancelled and awaited before the second starts, because both write to
		// sink_flush.
		bySize.cancel().get();
		JobClient byInterval = writeAndKeepRunning("by_interval", Row.of(3, "c", "n3"));
		awaitRows("sink_flush", Arrays.asList("1,a,n1", "2,b,n2", "3,c,n3"));
		byInterval.cancel().get();
	}

	@Test
	public void tableWithoutPrimaryKeyDeletesRowsEqualInEveryField() throws Exception {
		recreate("sink_nopk", COLUMNS);
		// The large buffer and hour-long interval mean the six changes only reach the server when
		// the bounded job ends.
		createTable("sink", COLUMNS, "'tableName' = 'sink_nopk', 'bufferSize' = '1000', 'flushIntervalMs' = '3600000'");
		write("sink",
				Row.ofKind(RowKind.INSERT, 1, "a", "n1"),
				Row.ofKind(RowKind.INSERT, 1, "a", "n1"),
				Row.ofKind(RowKind.INSERT, 1, "a", "other"),
				Row.ofKind(RowKind.INSERT, 2, "b", null),
				Row.ofKind(RowKind.DELETE, 1, "a", "n1"),
				Row.ofKind(RowKind.DELETE, 2, "b", null));
		// The delete of (1, a, n1) removes both identical copies, and the delete of (2, b, null)
		// matches its null field too, so only the row differing in note remains.
		assertEquals(Arrays.asList("1,a,other"), rows("sink_nopk"));
	}

	@Test
	public void refusedWriteFailsTheJobUnlessSkipped() throws Exception {
		// The server column holds 3 characters while the Flink column is unbounded, so the server,
		// not Flink, refuses "too long".
		recreate("sink_refused", "id INT, name VARCHAR(3)");
		String columns = "id INT, name VARCHAR";
		createTable("failing", columns, "'tableName' = 'sink_refused', 'maxRetryTimes' = '1'");
		createTable("skipping", columns, "'tableName' = 'sink_refused', 'maxRetryTimes' = '1', 'actionOnInsert' = 'SKIP'");
		try {
			// With one retry and no skip action, the refused row fails the job, and await rethrows
			// that failure.
			tEnv.executeSql("INSERT INTO failing VALUES (1, 'too long')").await();
			fail("A refused write must fail the job");
		} catch (Exception expected) {
			// the job failed
		}
		// Clears the table so the next assertion counts only the skipping job's rows.
		jdbc("DELETE FROM sink_refused");
		tEnv.executeSql("INSERT INTO skipping VALUES (1, 'one'), (2, 'too long'), (3, 'thr')").await();
		// Rows 1 and 3 fit in 3 characters; row 2 is refused and skipped without failing the job.
		assertEquals(Arrays.asList("1,one", "3,thr"), rows("sink_refused"));
	}

	@Test
	public void connectionPoolClosesNothingUntilItsLastUserRemovesIt() {
		ConnectionPool<String> pool = new ConnectionPool<>();
		pool.put("key", "dataSource");
		assertEquals("dataSource", pool.get("key"));
		// After one put and one get, the first remove returns false and keeps the entry. Only the
		// second returns true and drops it, and removing an absent key returns false.
		assertFalse(pool.remove("key"));
		assertTrue(pool.contains("key"));
		assertTrue(pool.remove("key"));
		assertFalse(pool.contains("key"));
		assertFalse(pool.remove("key"));
	}

	/** Writes the changelog into the table and waits for the job to end. */
	private void write(String table, Row... changes) throws Exception {
		// fromChangelogStream takes each row's RowKind as its change type, and the bounded
		// collection lets the job end.
		tEnv.createTemporaryView("changes", tEnv.fromChangelogStream(
				env.fromCollection(Arrays.asList(changes), Types.ROW(Types.INT, Types.STRING, Types.STRING))));
		tEnv.executeSql("INSERT INTO " + table + " SELECT * FROM changes").await();
	}

	/** Writes the rows into the table from a source that then waits until the job is cancelled. */
	private JobClient writeAndKeepRunning(String table, Row... rows) {
		// Dropped first because one test creates "held" twice. The drop does not fail when no such
		// view exists.
		tEnv.dropTemporaryView("held");
		tEnv.createTemporaryView("held", tEnv.fromDataStream(
				env.addSource(new HoldingSource(rows), Types.ROW(Types.INT, Types.STRING, Types.STRING))));
		TableResult result = tEnv.executeSql("INSERT INTO " + table + " SELECT * FROM held");
		// Returns without waiting; the caller cancels the job through this client.
		return result.getJobClient().get();
	}

	private static void awaitRows(String table, List<String> expected) throws Exception {
		// Polls at most 300 times at 100 ms, about 30 s, and stops as soon as the rows match. The
		// final assertion then reports any difference.
		for (int i = 0; i < 300 && !rows(table).equals(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, rows(table));
	}

	/** Emits its rows, then holds the job open until it is cancelled. */
	private static class HoldingSource implements SourceFunction<Row> {
		private final Row[] rows;
		private volatile boolean running = true;

		HoldingSource(Row[] rows) {
			this.rows = rows;
		}

		@Override
		public void run(SourceContext<Row> context) throws Exception {
			for (Row row : rows) {
				context.collect(row);
			}
			// Holding the job open keeps the end of input from flushing the buffer, so only the
			// flush options can write the rows.
			while (running) {
				Thread.sleep(50);
			}
		}

		@Override
		public void cancel() {
			running = false;
		}
	}
}
