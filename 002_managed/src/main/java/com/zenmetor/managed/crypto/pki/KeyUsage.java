/*
 * An enum of the two fitness levels a key pair is checked against.
 */
package com.zenmetor.managed.crypto.pki;

/** What a key pair must be fit for: any TLS server, or a TLS server that browsers accept. */
public enum KeyUsage {
    ANY_TLS_SERVER, BROWSER_TLS_SERVER
}
