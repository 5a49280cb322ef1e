package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.functions.util.FunctionUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.util.Collector;

/**
 * The lookup function that the planner calls: it hands the key values of each lookup as one row to
 * the fetcher and emits the rows that the fetcher finds.
 */
public class LookupFunctionWrapper extends TableFunction<RowData> {

	private static final long serialVersionUID = 1L;

	private final FlatMapFunction<RowData, RowData> fetcher;

	private transient Collector<RowData> collector;

	public LookupFunctionWrapper(FlatMapFunction<RowData, RowData> fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public void open(FunctionContext context) throws Exception {
		super.open(context);
		FunctionUtils.openFunction(fetcher, new Configuration());
		collector = new Collector<RowData>() {
			@Override
			public void collect(RowData row) {
				LookupFunctionWrapper.this.collect(row);
			}

			@Override
			public void close() {
			}
		};
	}

	public void eval(Object... keys) throws Exception {
		fetcher.flatMap(GenericRowData.of(keys), collector);
	}

	@Override
	public void close() throws Exception {
		FunctionUtils.closeFunction(fetcher);
		super.close();
	}
}
