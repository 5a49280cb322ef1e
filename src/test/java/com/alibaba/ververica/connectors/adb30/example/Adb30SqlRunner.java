package com.alibaba.ververica.connectors.adb30.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;

/**
 * Runs each ";"-separated statement of the SQL file named by its argument on a local Flink: prints
 * the rows of each query and waits for each INSERT job to end. Each ${NAME} in the file is the
 * environment's value of NAME, or the stand-in server's default.
 */
public class Adb30SqlRunner {

	public static void main(String[] args) throws Exception {
		StreamTableEnvironment tEnv = StreamTableEnvironment.create(
				StreamExecutionEnvironment.getExecutionEnvironment());
		String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		for (String statement : resolve(script.replaceAll("(?m)^\\s*--.*$", "")).split(";")) {
			String keyword = statement.trim().split("\\s+")[0].toUpperCase();
			if (keyword.isEmpty()) {
				continue;
			}
			TableResult result = tEnv.executeSql(statement);
			if (keyword.equals("SELECT")) {
				result.print();
			} else if (keyword.equals("INSERT")) {
				result.await();
			}
		}
	}

	/** Replaces each ${NAME} with env(NAME). */
	public static String resolve(String sql) {
		Matcher matcher = Pattern.compile("\\$\\{(\\w+)}").matcher(sql);
		StringBuffer resolved = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(env(matcher.group(1))));
		}
		return matcher.appendTail(resolved).toString();
	}

	/** The environment's value of ADB30_URL, ADB30_USER or ADB30_PASSWORD, else the stand-in's. */
	public static String env(String name) {
		String value = System.getenv(name);
		if (value != null) {
			return value;
		}
		switch (name) {
			case "ADB30_URL":
				return "jdbc:mysql://localhost:3306/adb30?useSSL=false";
			case "ADB30_USER":
				return "adb30";
			case "ADB30_PASSWORD":
				return "adb30pass";
			default:
				throw new IllegalArgumentException("No setting " + name);
		}
	}
}
