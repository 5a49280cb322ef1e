package com.alibaba.ververica.connectors.jdbc.util;

import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;

/**
 * Decides whether a write that failed all its retries is skipped.
 */
public class SQLExceptionSkipPolicy {

	/**
	 * Returns true when the write is skipped; under {@link DirtyDataStrategy#EXCEPTION} throws the
	 * exception instead.
	 */
	public static boolean judge(DirtyDataStrategy strategy, int errorCode, ConnectorException exception) {
		if (strategy == DirtyDataStrategy.SKIP) {
			return true;
		}
		throw exception;
	}
}
