/*
 * Each method registers one metric on the metric group of the task behind the given runtime
 * context and returns it, so the caller keeps the handle to mark, increment or report on. Only the
 * bytes meter sits in a subgroup, named by the connector type.
 */
package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;

/**
 * Registers the metrics of the connectors on the metric group of a task.
 */
public class MetricUtils {

	/** The meters report the rate over the last minute. */
	private static final int METER_SECONDS = 60;

	/**
	 * A MeterView spans 60 seconds and reports events per second over that window: 600 marks in
	 * the last minute read as 10.
	 */
	public static Meter registerNumRecordsOutRate(RuntimeContext context) {
		return context.getMetricGroup().meter("sinkNumRecordsOutPerSecond", new MeterView(METER_SECONDS));
	}

	public static Meter registerNumBytesOutRate(RuntimeContext context, String connectorType) {
		return context.getMetricGroup().addGroup(connectorType)
				.meter("sinkNumBytesOutPerSecond", new MeterView(METER_SECONDS));
	}

	/**
	 * The gauge is registered once; later reports on the returned object change the value it
	 * shows.
	 */
	public static SimpleGauge registerCurrentSendTime(RuntimeContext context) {
		return context.getMetricGroup().gauge("currentSendTime", new SimpleGauge());
	}

	public static Counter registerNumRecordsOutErrors(RuntimeContext context) {
		return context.getMetricGroup().counter("numRecordsOutErrors");
	}

	public static Counter registerSinkDeleteCounter(RuntimeContext context) {
		return context.getMetricGroup().counter("sinkDeletes");
	}
}
