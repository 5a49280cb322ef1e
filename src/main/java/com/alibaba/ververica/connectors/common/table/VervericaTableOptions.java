package com.alibaba.ververica.connectors.common.table;

/**
 * Base class of the option holders of the connectors.
 */
public class VervericaTableOptions {
}
