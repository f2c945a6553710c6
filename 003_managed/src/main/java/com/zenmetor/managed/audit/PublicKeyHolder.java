/*
 * Wraps the decoded licence-signing key behind both the RSA and EC public-key interfaces and
 * forwards every call to that one key. The constructor decodes the bytes once. Afterwards the
 * getters answer from the decoded key, or, when there is none, report the algorithm "NONE" and a
 * null format and encoding.
 */
package com.zenmetor.managed.audit;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence-signing public key, decoded from its X.509 SubjectPublicKeyInfo bytes. It stands for
 * an RSA or EC key, so that signature engines of either kind accept it. Empty bytes stand for no key: no
 * signature engine accepts it, so every licence check refuses.
 */
final class PublicKeyHolder implements RSAPublicKey, ECPublicKey {

    /**
     * Null exactly when the constructor got empty bytes; otherwise an RSA or EC key built by the
     * JDK key factory.
     */
    private final PublicKey key;

    PublicKeyHolder(final byte[] encoded) {
        this.key = decode(encoded);
    }

    private static PublicKey decode(final byte[] encoded) {
        // Empty input means no key rather than a decoding error; a null array throws
        // NullPointerException here.
        if (encoded.length == 0) {
            return null;
        }
        GeneralSecurityException failure = null;
        // RSA is tried first, then EC, and the first factory that parses the bytes wins. If both
        // refuse, the EC failure becomes the cause of the IllegalArgumentException.
        for (final String algorithm : new String[] {"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
            } catch (final GeneralSecurityException e) {
                failure = e;
            }
        }
        throw new IllegalArgumentException(failure);
    }

    @Override
    public String getAlgorithm() {
        return key == null ? "NONE" : key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key == null ? null : key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key == null ? null : key.getEncoded();
    }

    @Override
    public BigInteger getModulus() {
        // Assumes an RSA key: an EC key makes the cast throw ClassCastException, and no key gives
        // NullPointerException; getW has the same rule for EC.
        return ((RSAPublicKey) key).getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return ((RSAPublicKey) key).getPublicExponent();
    }

    @Override
    public ECPoint getW() {
        return ((ECPublicKey) key).getW();
    }

    @Override
    public ECParameterSpec getParams() {
        // Unlike getW, this returns null instead of throwing when the key is RSA or absent.
        return key instanceof ECPublicKey ec ? ec.getParams() : null;
    }
}
