/*
 * Fills each given array in place with bytes from a single SecureRandom, overwriting whatever it
 * held.
 */
package com.zenmetor.managed.audit;

import java.security.SecureRandom;

public class SecureBytesHandler implements BytesHandler {

    private final SecureRandom random = new SecureRandom();

    @Override
    public void handleBytes(byte[] contents) {
        random.nextBytes(contents);
    }
}
