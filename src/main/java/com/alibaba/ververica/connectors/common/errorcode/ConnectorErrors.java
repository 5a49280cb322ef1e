/*
 * One shared instance formats the message texts. The connector type is inserted as given, and only
 * the write error adds the failing SQL.
 */
package com.alibaba.ververica.connectors.common.errorcode;

/**
 * The messages of the connectors' errors.
 */
public class ConnectorErrors {

	public static final ConnectorErrors INST = new ConnectorErrors();

	public String initConnectionPoolError(String connectorType) {
		return String.format("Failed to initialize the connection pool of %s.", connectorType);
	}

	public String rdsGetConnectionError(String connectorType) {
		return String.format("Failed to get a connection to %s.", connectorType);
	}

	/**
	 * The statement ends the message, so a long batch statement makes a long message.
	 */
	public String rdsWriteError(String connectorType, String sql) {
		return String.format("Failed to write to %s, sql: %s", connectorType, sql);
	}
}
