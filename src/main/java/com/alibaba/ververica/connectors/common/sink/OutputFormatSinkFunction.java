package com.alibaba.ververica.connectors.common.sink;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;

/**
 * Flink's OutputFormatSinkFunction that, at each checkpoint, syncs a {@link Syncable} format, so
 * that the rows it buffers reach the table by then.
 */
public class OutputFormatSinkFunction<IN>
		extends org.apache.flink.streaming.api.functions.sink.OutputFormatSinkFunction<IN>
		implements CheckpointedFunction {

	private static final long serialVersionUID = 1L;

	private final OutputFormat<IN> outputFormat;

	public OutputFormatSinkFunction(OutputFormat<IN> outputFormat) {
		super(outputFormat);
		this.outputFormat = outputFormat;
	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		if (outputFormat instanceof Syncable) {
			((Syncable) outputFormat).sync();
		}
	}

	@Override
	public void initializeState(FunctionInitializationContext context) {
	}
}
