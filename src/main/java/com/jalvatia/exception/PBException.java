/*
 * Checked exception that carries a numeric error code along with its message.
 */
package com.jalvatia.exception;

public class PBException extends Exception {
	private final int code;

	public PBException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
