/*
 * Exercises DirectoryConnection against an in-memory UnboundID LDAP server on the loopback
 * interface. The server holds an admin bind credential and one inetOrgPerson, alice, with password
 * right. One test checks that a correct bind leaves the connection bound and that authenticate
 * tells right credentials from wrong ones. The other checks that a refused bind or an unreachable
 * port ends in LicenseLoadException.
 */
package com.zenmetor.managed.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.zenmetor.managed.audit.DirectoryConnection.AuthenticationResult;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectoryConnectionTest {

    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        // Port 0 lets the system pick a free port, which config reads back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice", "sn: A", "userPassword: right");
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        // Passing true closes any open connections as the server stops.
        directory.shutDown(true);
    }

    /**
     * Only the bind password varies between tests; the rest points at this server in plain LDAP
     * mode with credential binding.
     */
    private static ConnectionConfig config(String bindPassword) {
        ConnectionConfig config = new ConnectionConfig();
        config.hostName = "localhost";
        config.port = directory.getListenPort();
        config.connectionMode = ConnectionMode.LDAP;
        config.authType = AuthType.CREDENTIALS;
        config.username = "cn=admin,dc=example,dc=com";
        config.password = bindPassword;
        config.bindDn = "dc=example,dc=com";
        config.baseDn = "uid";
        config.userFilter = "(objectClass=inetOrgPerson)";
        return config;
    }

    @Test
    void administratorsSignInByTheirDirectoryPassword() throws Exception {
        try (DirectoryConnection connection = new DefaultConnectionFactory().connect(config("secret"))) {
            assertTrue(connection.isBound());
            assertTrue(connection.isAuthenticated());
            assertEquals(AuthenticationResult.AUTHENTICATED, connection.authenticate("alice", "right"));
        }
        // A wrong password, an unknown user and an empty password must all give
        // INVALID_CREDENTIALS. The empty case matters because LDAP treats a simple bind with an
        // empty password as an unauthenticated bind.
        try (DirectoryConnection connection = new DefaultConnectionFactory().connect(config("secret"))) {
            assertEquals(AuthenticationResult.INVALID_CREDENTIALS, connection.authenticate("alice", "wrong"));
            assertEquals(AuthenticationResult.INVALID_CREDENTIALS, connection.authenticate("nobody", "right"));
            assertEquals(AuthenticationResult.INVALID_CREDENTIALS, connection.authenticate("alice", ""));
        }
    }

    @Test
    void aRefusedSearchBindFailsTheSignIn() throws Exception {
        // A wrong bind password still yields a connection, only unbound, and authenticate is what
        // throws.
        try (DirectoryConnection connection = new DefaultConnectionFactory().connect(config("not the secret"))) {
            assertFalse(connection.isBound());
            assertFalse(connection.isAuthenticated());
            assertThrows(LicenseLoadException.class, () -> connection.authenticate("alice", "right"));
        }
        ConnectionConfig nowhere = config("secret");
        // The test expects nothing to listen on port 1, so connect itself throws instead of
        // returning an unbound connection.
        nowhere.port = 1;
        assertThrows(LicenseLoadException.class, () -> new DefaultConnectionFactory().connect(nowhere));
    }
}
