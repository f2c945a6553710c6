/*
 * An empty interface with no methods; DefaultAuditor implements it.
 */
package com.zenmetor.managed.audit;

public interface Auditor {
}
