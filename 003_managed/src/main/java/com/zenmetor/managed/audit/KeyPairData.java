/*
 * Contract that exposes public and private key material as raw byte arrays.
 */
package com.zenmetor.managed.audit;

public interface KeyPairData {
    byte[] getPublicKey();
    byte[] getPrivateKey();
}
