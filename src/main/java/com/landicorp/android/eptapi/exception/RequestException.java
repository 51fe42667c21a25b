package com.landicorp.android.eptapi.exception;

/**
 * Thrown when a request cannot reach the device service: not logged in, not yet connected, or the
 * service died during the call.
 */
public class RequestException extends Exception {
	/**
	 * Fixed so that serialized forms stay readable for as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
