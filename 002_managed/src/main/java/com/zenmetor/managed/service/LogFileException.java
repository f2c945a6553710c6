/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.zenmetor.managed.service;

public class LogFileException extends Exception {
    public LogFileException(String message) {
        super(message);
    }
}
