/*
 * Callback contract with no arguments and no result.
 */
package com.zenmetor.managed.audit;

public interface Callback {
    void invoke();
}
