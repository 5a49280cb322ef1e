/*
 * throwException builds the exception through getException and throws it, so it never returns
 * normally; both keep the cause.
 */
package com.alibaba.ververica.connectors.common.exception;

/**
 * Builds and throws connector errors.
 */
public class ErrorUtils {

	public static ConnectorException getException(String message, Throwable cause) {
		return new ConnectorException(message, cause);
	}

	public static void throwException(String message, Throwable cause) {
		throw getException(message, cause);
	}
}
