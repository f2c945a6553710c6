/*
 * Returns the provider's seed array itself on each call and reports its size in bits. A 32-byte
 * seed gives 256 bits. The source never claims to be prediction resistant.
 */
package com.security.crypto.random.prng;

import org.bouncycastle.crypto.prng.EntropySource;

class SeedEntropySource implements EntropySource {

    final SeedEntropyProvider provider;

    SeedEntropySource(SeedEntropyProvider provider) {
        this.provider = provider;
    }

    public boolean isPredictionResistant() {
        return false;
    }

    public byte[] getEntropy() {
        return SeedEntropyProvider.seedOf(provider);
    }

    public int entropySize() {
        return SeedEntropyProvider.seedOf(provider).length * Byte.SIZE;
    }



}
