/*
 * Opens an LDAP connection from a ConnectionConfig when constructed and reuses it for every later
 * call until close drops it. isBound caches the outcome of the search bind; isAuthenticated and
 * authenticate both depend on it, and authenticate rebinds the same connection as the found user
 * and clears the cache. Searches run under the base held in bindDn with the configured user
 * filter. Every LDAP, TLS or I/O failure is rethrown as LicenseLoadException unless it is mapped
 * to a result.
 */
package com.zenmetor.managed.audit;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;
import com.zenmetor.managed.certificates.TrustManagerUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/** A connection to an LDAP directory over the UnboundID LDAP SDK; the search bind is made on first use. Field meanings: see ConnectionConfig. */
class ConnectionImpl implements DirectoryConnection {
    /**
     * A requested-attribute list that asks the server for no attributes, since these searches need
     * only DNs or a match count.
     */
    private static final String NO_ATTRIBUTES = "1.1";
    private final ConnectionConfig config;
    /**
     * Null until opened and again after close; connection() fills it lazily.
     */
    private LDAPConnection connection;
    /**
     * Null means the search bind has not been tried on this connection; otherwise it holds the
     * cached outcome.
     */
    private Boolean bound;

    ConnectionImpl(ConnectionConfig config) throws LicenseLoadException {
        this.config = config;
        // Opening here makes connection errors surface at construction rather than on first use.
        connection();
    }

    private LDAPConnection connection() throws LicenseLoadException {
        if (connection != null) {
            return connection;
        }
        final LDAPConnectionOptions options = new LDAPConnectionOptions();
        // Checks the server certificate name against the host and allows wildcard certificates.
        options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
        try {
            // Case 1 opens plain and upgrades with StartTLS, case 2 opens TLS from the first byte,
            // and any other value opens plain with no TLS.
            switch (ConnectionModeSwitchMap.ordinalMap[config.connectionMode.ordinal()]) {
                case 1:
                    connection = new LDAPConnection(options, config.hostName, config.port);
                    startTls(connection);
                    break;
                case 2:
                    connection = new LDAPConnection(sslUtil().createSSLSocketFactory(), options, config.hostName, config.port);
                    break;
                default:
                    connection = new LDAPConnection(options, config.hostName, config.port);
                    break;
            }
        } catch (LDAPException | GeneralSecurityException | IOException e) {
            // The field may already hold a socket when StartTLS fails, so close releases it and
            // resets state before the error is rethrown.
            close();
            throw new LicenseLoadException(e.getMessage(), e);
        }
        return connection;
    }

    private SSLUtil sslUtil() throws GeneralSecurityException, IOException {
        // A null certificate list is passed as empty, and a fresh SSLUtil is built on each call.
        return new SSLUtil(TrustManagerUtils.createTrustManagerFactory(config.validateCerts,
                config.certificates != null ? config.certificates : List.of()).getTrustManagers());
    }

    private void startTls(LDAPConnection ldap) throws LDAPException, GeneralSecurityException, IOException {
        final ExtendedResult result = ldap.processExtendedOperation(new StartTLSExtendedRequest(sslUtil().createSSLContext()));
        // A non-success reply is turned into an LDAPException so it follows the same error path as
        // a thrown one.
        if (result.getResultCode() != ResultCode.SUCCESS) {
            throw new LDAPException(result);
        }
    }

    @Override
    public DirectoryConnection startTls() throws LicenseLoadException {
        try {
            startTls(connection());
        } catch (LDAPException | GeneralSecurityException | IOException e) {
            throw new LicenseLoadException(e.getMessage(), e);
        }
        return this;
    }

    /** Whether the search bind (anonymous, or the configured bind DN and password) is accepted. */
    @Override
    public boolean isBound() throws LicenseLoadException {
        if (bound == null) {
            final LDAPConnection ldap = connection();
            // Set before the bind so that ANONYMOUS, which skips the bind, ends as true.
            bound = true;
            if (config.authType == AuthType.CREDENTIALS) {
                try {
                    ldap.bind(config.username, config.password);
                } catch (LDAPException e) {
                    // Only rejected credentials give a false result; any other bind error is
                    // rethrown.
                    if (e.getResultCode() != ResultCode.INVALID_CREDENTIALS) {
                        throw new LicenseLoadException(e.getMessage(), e);
                    }
                    bound = false;
                }
            }
        }
        return bound;
    }

    /** Whether the bound identity may search for users under the search base. */
    @Override
    public boolean isAuthenticated() throws LicenseLoadException {
        if (!isBound()) {
            return false;
        }
        try {
            // Size limit 1 and no time limit: finding one match, finding none or hitting the limit
            // is all the check needs.
            connection().search(config.bindDn, SearchScope.SUB, DereferencePolicy.NEVER, 1, 0, false, userFilter(), NO_ATTRIBUTES);
            return true;
        } catch (LDAPException e) {
            // More than one entry matched, which still proves the search was allowed.
            if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                return true;
            }
            // A missing base or denied access means the identity cannot search; this is reported
            // as false rather than as an error.
            if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT || e.getResultCode() == ResultCode.INSUFFICIENT_ACCESS_RIGHTS) {
                return false;
            }
            throw new LicenseLoadException(e.getMessage(), e);
        }
    }

    @Override
    public SearchResult search(String searchBase, String filter) throws LicenseLoadException {
        try {
            // The caller supplies the base and the filter string, which the SDK parses; all
            // attributes come back and are mapped through toEntry.
            return new SearchResult(connection().search(searchBase, SearchScope.SUB, filter).getSearchEntries().stream()
                    .map(ConnectionImpl::toEntry).collect(Collectors.toList()));
        } catch (LDAPException e) {
            throw new LicenseLoadException(e.getMessage(), e);
        }
    }

    /** The DNs of the users under the search base. */
    @Override
    public List<String> listNames() throws LicenseLoadException {
        try {
            // Only DNs come back because of NO_ATTRIBUTES; server size limits still apply.
            return connection().search(config.bindDn, SearchScope.SUB, userFilter(), NO_ATTRIBUTES).getSearchEntries().stream()
                    .map(SearchResultEntry::getDN).collect(Collectors.toList());
        } catch (LDAPException e) {
            throw new LicenseLoadException(e.getMessage(), e);
        }
    }

    @Override
    public Optional<DirectoryEntry> findEntry(String dn) throws LicenseLoadException {
        try {
            // getEntry returns null for a missing DN, which becomes an empty Optional.
            return Optional.ofNullable(connection().getEntry(dn)).map(ConnectionImpl::toEntry);
        } catch (LDAPException e) {
            throw new LicenseLoadException(e.getMessage(), e);
        }
    }

    /** Finds the one user with this name (within the user and group filters) and binds as that user. */
    @Override
    public AuthenticationResult authenticate(String username, String password) throws LicenseLoadException {
        // An empty password would make an LDAP simple bind unauthenticated, which servers may
        // report as success, so it is rejected before any request.
        if (password == null || password.isEmpty()) {
            return AuthenticationResult.INVALID_CREDENTIALS;
        }
        if (!isBound()) {
            throw new LicenseLoadException("search bind failed");
        }
        final List<SearchResultEntry> users;
        try {
            // The attribute named in baseDn must equal the username; the value goes into a filter
            // object, so its characters are not parsed as filter syntax.
            final List<Filter> filters = new ArrayList<>(List.of(Filter.createEqualityFilter(config.baseDn, username), userFilter()));
            // A blank group filter adds no condition.
            if (config.groupFilter != null && !config.groupFilter.isBlank()) {
                filters.add(Filter.create(config.groupFilter));
            }
            users = connection().search(config.bindDn, SearchScope.SUB, Filter.createANDFilter(filters), NO_ATTRIBUTES).getSearchEntries();
        } catch (LDAPException e) {
            throw new LicenseLoadException(e.getMessage(), e);
        }
        // Zero matches and an ambiguous name, such as two entries with the same value, both count
        // as bad credentials.
        if (users.size() != 1) {
            return AuthenticationResult.INVALID_CREDENTIALS;
        }
        // With CREDENTIALS auth, the next isBound call binds with the search account again.
        bound = null; // the connection is bound as the user from here on
        try {
            connection().bind(users.getFirst().getDN(), password);
            return AuthenticationResult.AUTHENTICATED;
        } catch (LDAPException e) {
            if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
                // Active Directory reports a locked account as invalid credentials with data code 775
                final String message = e.getDiagnosticMessage();
                return message != null && message.contains("data 775") ? AuthenticationResult.USER_LOCKED : AuthenticationResult.INVALID_CREDENTIALS;
            }
            // The server refused the bind for a reason other than the password, and this is
            // reported as a locked user.
            if (e.getResultCode() == ResultCode.CONSTRAINT_VIOLATION || e.getResultCode() == ResultCode.UNWILLING_TO_PERFORM) {
                return AuthenticationResult.USER_LOCKED;
            }
            throw new LicenseLoadException(e.getMessage(), e);
        }
    }

    private Filter userFilter() throws LDAPException {
        // A blank or missing filter becomes (objectClass=*), which matches every entry.
        return config.userFilter == null || config.userFilter.isBlank()
                ? Filter.createPresenceFilter("objectClass") : Filter.create(config.userFilter);
    }

    private static DirectoryEntry toEntry(SearchResultEntry entry) {
        final Map<String, List<String>> attributes = entry.getAttributes().stream()
                .collect(Collectors.toMap(Attribute::getName, a -> List.of(a.getValues()), (a, b) -> a));
        return new DirectoryEntry(entry.getDN(), attributes);
    }

    @Override
    public void close() {
        // Clearing both fields lets the next call reopen the connection and rebind from scratch.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        bound = null;
    }
}
