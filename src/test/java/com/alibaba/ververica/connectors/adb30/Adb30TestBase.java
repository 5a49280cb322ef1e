package com.alibaba.ververica.connectors.adb30;

import com.alibaba.ververica.connectors.adb30.example.Adb30SqlRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.junit.Before;

/** A local Flink and the stand-in server, whose url, user and password come from the environment. */
public abstract class Adb30TestBase {

	protected static final String URL = Adb30SqlRunner.env("ADB30_URL");
	protected static final String USER = Adb30SqlRunner.env("ADB30_USER");
	protected static final String PASSWORD = Adb30SqlRunner.env("ADB30_PASSWORD");

	protected StreamExecutionEnvironment env;
	protected StreamTableEnvironment tEnv;

	@Before
	public void setUpFlink() {
		env = StreamExecutionEnvironment.getExecutionEnvironment();
		env.setParallelism(1);
		tEnv = StreamTableEnvironment.create(env);
	}

	/** Declares an adb3.0 table on the stand-in, with its four required options and the given ones. */
	protected void createTable(String name, String columns, String options) {
		tEnv.executeSql(String.format("CREATE TABLE %s (%s) WITH ('connector' = 'adb3.0', 'url' = '%s', "
				+ "'userName' = '%s', 'password' = '%s', %s)", name, columns, URL, USER, PASSWORD, options));
	}

	/** Runs a statement on the stand-in, with the values as its parameters. */
	protected static void jdbc(String sql, Object... values) throws SQLException {
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.execute();
		}
	}

	/** The rows of a table on the stand-in, sorted, each with its fields joined by ",". */
	protected static List<String> rows(String table) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
				ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY 1, 2")) {
			while (resultSet.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "," : "").append(resultSet.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	protected static void recreate(String table, String columns) throws SQLException {
		jdbc("DROP TABLE IF EXISTS " + table);
		jdbc("CREATE TABLE " + table + " (" + columns + ")");
	}
}
