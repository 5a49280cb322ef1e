package com.alibaba.ververica.connectors.common.exception;

/**
 * An error of a connector, with the message that tells what failed.
 */
public class ConnectorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
