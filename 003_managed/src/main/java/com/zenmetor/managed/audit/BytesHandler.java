/*
 * Single-method callback that receives a byte array of contents.
 */
package com.zenmetor.managed.audit;

public interface BytesHandler {
    void handleBytes(byte[] contents);
}
