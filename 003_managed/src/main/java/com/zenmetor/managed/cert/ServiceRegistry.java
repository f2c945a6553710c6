/*
 * Holds the process-wide `ApprovalService` and `LogStore` in volatile static fields, so a value
 * set by one thread is visible to others. Each getter returns null until its setter has been
 * called.
 */
package com.zenmetor.managed.cert;

import com.zenmetor.managed.audit.ApprovalService;
import com.zenmetor.managed.audit.LogStore;

public final class ServiceRegistry {

	private static volatile ApprovalService service;
	private static volatile LogStore store;

	public static ApprovalService getService() {
		return service;
	}

	public static void setService(ApprovalService service) {
		ServiceRegistry.service = service;
	}

	public static LogStore getStore() {
		return store;
	}

	public static void setStore(LogStore store) {
		ServiceRegistry.store = store;
	}
}
