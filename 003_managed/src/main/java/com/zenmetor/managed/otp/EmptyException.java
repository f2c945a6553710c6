/*
 * Checked exception with only the default constructor, so no message.
 */
package com.zenmetor.managed.otp;

public class EmptyException extends Exception {
}
