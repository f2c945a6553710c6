package com.zenmetor.managed.otp;

import com.otp.crypto.core.hmac.Hmac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class HmacUtils {
    private HmacUtils() {
        throw new AssertionError();
    }

    public static byte[] hmacSha1(byte[] key, byte[] counter) throws InvalidKeyException {
        try {
            return Hmac.compute(key, counter);
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            throw new RuntimeException(ex);
        }
    }
}
