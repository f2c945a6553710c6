/*
 * Checks that ProxyAuthenticator hands its username and password to proxy challenges only, and
 * returns null when the target server itself challenges.
 */
package com.zenmetor.managed.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;

import org.junit.jupiter.api.Test;

class ProxyAuthenticatorTest {

    /** Asks as the HTTP client does on a 401 (server) or 407 (proxy) challenge. */
    private static PasswordAuthentication challenge(RequestorType type) throws Exception {
        URL url = URI.create("https://localhost:8443/api").toURL();
        // requestPasswordAuthenticationInstance fills in the java.net.Authenticator request
        // details, including the requestor type, then asks this authenticator, so the two calls
        // differ only by that type.
        return new ProxyAuthenticator(null, "proxy-user", "proxy-secret")
                .requestPasswordAuthenticationInstance("localhost", null, 8443, "https", "realm", "Basic", url, type);
    }

    @Test
    void theProxyCredentialsAnswerOnlyTheProxy() throws Exception {
        assertEquals("proxy-user", challenge(RequestorType.PROXY).getUserName());
        assertNull(challenge(RequestorType.SERVER), "a target server's challenge gets no proxy credentials");
    }
}
