package com.alibaba.ververica.connectors.common.metrics;

import org.apache.flink.metrics.Gauge;

/**
 * A gauge of the time that the last write took for each of its rows, in ms.
 */
public class SimpleGauge implements Gauge<Double> {

	private volatile double value = 0;

	public void report(long timeMs, long rows) {
		value = rows > 0 ? (double) timeMs / rows : timeMs;
	}

	@Override
	public Double getValue() {
		return value;
	}
}
