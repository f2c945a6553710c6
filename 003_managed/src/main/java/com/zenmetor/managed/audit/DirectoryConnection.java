/*
 * Declares the operations on one open directory connection: TLS upgrade, bind and authentication
 * checks, search, name listing, entry lookup and credential checks. Every operation fails with
 * LicenseLoadException.
 */
package com.zenmetor.managed.audit;

import java.util.List;
import java.util.Optional;

public interface DirectoryConnection extends AutoCloseable {
  DirectoryConnection startTls() throws LicenseLoadException;
  boolean isBound() throws LicenseLoadException;
  boolean isAuthenticated() throws LicenseLoadException;
  SearchResult search(String searchBase, String filter) throws LicenseLoadException;
  List<String> listNames() throws LicenseLoadException;
  Optional<DirectoryEntry> findEntry(String dn) throws LicenseLoadException;
  AuthenticationResult authenticate(String username, String password) throws LicenseLoadException;

  /**
   * Redeclared without a throws clause, so try-with-resources callers need not catch a checked
   * exception from close.
   */
  @Override
  void close();

  /**
   * Three outcomes of a credential check, keeping a locked user apart from wrong credentials.
   */
  enum AuthenticationResult {
    AUTHENTICATED, INVALID_CREDENTIALS, USER_LOCKED
  }
}
