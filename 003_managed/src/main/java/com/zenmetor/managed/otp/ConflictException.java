/*
 * Checked exception whose only state is the message given to its constructor.
 */
package com.zenmetor.managed.otp;

public class ConflictException extends Exception {

	public ConflictException(final String message) {
		super(message);
	}
}
