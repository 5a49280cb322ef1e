/*
 * Checks that bad required options are refused. Each case recreates a table named "bad", and the
 * INSERT must throw an exception whose cause chain contains the exact message.
 */
package com.alibaba.ververica.connectors.adb30;

import org.apache.flink.util.ExceptionUtils;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Tables with a required option missing, empty, or a url of another scheme are refused. */
public class Adb30TableFactoryTest extends Adb30TestBase {

	@Test
	public void refusesBadRequiredOptions() {
		// The missing option is reported as "password" in lower case, though other keys here are
		// written as "userName" and "tableName".
		assertRefused("'url' = 'jdbc:mysql://localhost/adb30', 'userName' = 'u', 'tableName' = 't'",
				"Missing required options are:\n\npassword");
		assertRefused("'url' = 'jdbc:mysql://localhost/adb30', 'userName' = 'u', 'password' = 'p', 'tableName' = ''",
				"Required option tableName should not be null or empty.");
		assertRefused("'url' = 'jdbc:postgresql://localhost/adb30', 'userName' = 'u', 'password' = 'p', 'tableName' = 't'",
				"url of adb3.0 must starts with jdbc:mysql:// format, but actual url is jdbc:postgresql://localhost/adb30");
	}

	private void assertRefused(String options, String message) {
		// Dropped first because every case reuses the name "bad".
		tEnv.executeSql("DROP TABLE IF EXISTS bad");
		tEnv.executeSql("CREATE TABLE bad (id INT) WITH ('connector' = 'adb3.0', " + options + ")");
		try {
			tEnv.executeSql("INSERT INTO bad VALUES (1)");
			fail("Expected a refusal: " + message);
		} catch (Exception e) {
			// The stringified exception is the assertion message, so a failure shows the whole
			// cause chain.
			assertTrue(ExceptionUtils.stringifyException(e),
					ExceptionUtils.findThrowableWithMessage(e, message).isPresent());
		}
	}
}
