package com.alibaba.ververica.connectors.common.sink;

/**
 * An output that tells how long it retries a failed write.
 */
public interface HasRetryTimeout {

	long getRetryTimeout();
}
