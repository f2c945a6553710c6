/*
 * Computes a keyed hash of a counter by delegating to SecureRandomUtil.hmacPrimary. It turns the
 * checked algorithm and provider exceptions into an unchecked RuntimeException, while
 * InvalidKeyException passes through to the caller.
 */
package com.zenmetor.managed.otp;

import com.security.crypto.random.prng.SecureRandomUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class HmacUtils {
    private HmacUtils() {
        throw new AssertionError();
    }

    public static byte[] hmacSha1(byte[] key, byte[] counter) throws InvalidKeyException {
        try {
            return SecureRandomUtil.hmacPrimary(key, counter);
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            throw new RuntimeException(ex);
        }
    }
}
