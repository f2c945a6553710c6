/*
 * Implements Auditor, which declares nothing, so this class has no behaviour.
 */
package com.zenmetor.managed.audit;

public class DefaultAuditor implements Auditor {
}
