/*
 * Checks that a SeedEntropyProvider makes a SHA-256 hash DRBG deterministic. The same seed yields
 * the same 32 bytes, changing the caller's array afterwards changes nothing, and setSeed switches
 * the output.
 */
package com.security.crypto.random.prng;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.junit.jupiter.api.Test;

class SeedEntropyProviderTest {

    private static final byte[] NONCE = "nonce".getBytes();

    // A hash DRBG seeded the way SecureRandomUtil.createRandom seeds one from a caller's seed
    private static byte[] fill(SeedEntropyProvider provider) {
        // Each call builds a fresh DRBG with a fixed nonce and personalization string, so the
        // entropy is the only input that varies. The false argument turns prediction resistance
        // off.
        SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(provider);
        builder.setPersonalizationString("personal".getBytes());
        byte[] out = new byte[32];
        builder.buildHash(new SHA256Digest(), NONCE, false).nextBytes(out);
        return out;
    }

    private static byte[] seed(int first) {
        // Fills 32 bytes with 7 and sets only the first byte from the argument, so seed(1) and
        // seed(2) differ in one byte.
        byte[] seed = new byte[32];
        Arrays.fill(seed, (byte) 7);
        seed[0] = (byte) first;
        return seed;
    }

    @Test
    void theSameSeedGivesTheSameBytesAndAnotherSeedOtherBytes() {
        byte[] seed = seed(1);
        SeedEntropyProvider provider = new SeedEntropyProvider(seed);
        byte[] first = fill(provider);
        seed[0] = 2; // the provider keeps its own copy
        assertArrayEquals(first, fill(provider));
        assertArrayEquals(first, fill(new SeedEntropyProvider(seed(1))));

        provider.setSeed(seed(2));
        assertFalse(Arrays.equals(first, fill(provider)));
    }
}
