/*
 * Opens a DirectoryConnection from a ConnectionConfig, failing with LicenseLoadException.
 */
package com.zenmetor.managed.audit;

public interface ConnectionFactory {
  DirectoryConnection connect(ConnectionConfig config) throws LicenseLoadException;
}
