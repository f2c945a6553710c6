package com.otp.crypto.core.hmac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside OTP crypto library's HMAC helper (no registry serves it): HMAC-SHA1 of
 * data under key, computed with the JDK's javax.crypto.Mac. Used by otp/HmacUtils and otp/Totp.
 */
public final class Hmac {

    private Hmac() {
    }

    public static byte[] compute(byte[] key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }
}
