package com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

/**
 * An output that buffers rows and can write them all out on demand.
 */
public interface Syncable {

	/** Writes out every buffered row. */
	void sync() throws IOException;
}
