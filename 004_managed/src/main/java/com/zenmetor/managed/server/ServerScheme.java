/*
 * Names the two schemes, HTTP and HTTPS, that a server can use.
 */
package com.zenmetor.managed.server;

public enum ServerScheme {
    HTTP, HTTPS
}
