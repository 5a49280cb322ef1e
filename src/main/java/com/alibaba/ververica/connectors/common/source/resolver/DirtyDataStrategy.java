package com.alibaba.ververica.connectors.common.source.resolver;

/**
 * What a sink does with a write that failed all its retries.
 */
public enum DirtyDataStrategy {
	/** The failure fails the job. */
	EXCEPTION,
	/** The failed batch is counted and logged, and the job goes on. */
	SKIP
}
