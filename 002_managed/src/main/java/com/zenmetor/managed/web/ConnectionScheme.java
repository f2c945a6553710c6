/*
 * Names the two schemes a connection can use, Plain or HTTPS.
 */
package com.zenmetor.managed.web;

public enum ConnectionScheme {
    Plain, HTTPS
}
