/*
 * Parses PKCS#8 private keys of RSA, EC or EdDSA type, and tests whether a private and a public
 * key form a pair by signing and then verifying. Both operations are static, and the constructor
 * throws, so the class is never instantiated.
 */
package com.zenmetor.managed.certificates;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/** Turns PKCS#8 bytes into a private key and checks that a private and a public key belong together. */
public final class KeyConverter {
    /**
     * The order in which toPrivateKey tries the key factories.
     */
    private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "EdDSA"};

    private KeyConverter() {
        throw new AssertionError();
    }

    /** Signs random data with the private key and verifies the signature with the public key. */
    public static boolean matches(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
        // The signature algorithm follows the private key's type; an unsupported type throws
        // NoSuchAlgorithmException before anything is signed.
        final String algorithm = signatureAlgorithm(privateKey.getAlgorithm());
        final byte[] data = new byte[32];
        // Fresh random data on every call, so the result never rests on a fixed message.
        new SecureRandom().nextBytes(data);
        final Signature signer = Signature.getInstance(algorithm);
        signer.initSign(privateKey);
        signer.update(data);
        // Signing failures propagate to the caller; only key or signature errors on the verifying
        // side below become false.
        final byte[] signature = signer.sign();
        final Signature verifier = Signature.getInstance(algorithm);
        try {
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (InvalidKeyException | SignatureException e) {
            // a public key of another type or curve does not match
            return false;
        }
    }

    public static PrivateKey toPrivateKey(byte[] pkcs8) throws InvalidKeySpecException {
        for (String algorithm : KEY_ALGORITHMS) {
            try {
                // The first factory that accepts the bytes wins. Every failure, including an
                // unavailable algorithm, falls through to the next type.
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (GeneralSecurityException e) {
                // try the next key type
            }
        }
        throw new InvalidKeySpecException("unsupported private key");
    }

    private static String signatureAlgorithm(String keyAlgorithm) throws NoSuchAlgorithmException {
        // Maps the key algorithm names that providers report to a signature algorithm: for
        // example, an "Ed25519" key signs with "EdDSA" and an "EC" key with SHA-256 ECDSA.
        switch (keyAlgorithm) {
            case "RSA":
                return "SHA256withRSA";
            case "EC":
            case "ECDSA":
                return "SHA256withECDSA";
            case "EdDSA":
            case "Ed25519":
            case "Ed448":
                return "EdDSA";
            default:
                throw new NoSuchAlgorithmException(keyAlgorithm);
        }
    }
}
