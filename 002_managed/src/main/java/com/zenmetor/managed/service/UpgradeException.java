/*
 * Checked exception with a message only; callers must catch it or declare it.
 */
package com.zenmetor.managed.service;

public class UpgradeException extends Exception {
    public UpgradeException(String message) {
        super(message);
    }
}
