/*
 * Gives BouncyCastle DRBG builders a fixed seed. Each call to get returns a SeedEntropySource that
 * reads this provider's current seed, whatever bitsRequired is. It also holds the static tag that
 * the other classes check.
 */
package com.security.crypto.random.prng;

import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.EntropySourceProvider;

public final class SeedEntropyProvider implements EntropySourceProvider {

    private byte[] seed;

    public SeedEntropyProvider(final byte[] seed) {
        // The constructor copies the array, but setSeed stores the caller's array itself.
        this.seed = seed.clone();
    }

    public void setSeed(final byte[] seed) {
        this.seed = seed;
    }

    public EntropySource get(final int bitsRequired) {
        return new SeedEntropySource(this);
    }

    static byte[] seedOf(final SeedEntropyProvider ep) {
        return ep.seed;
    }

    public static void setTag(final String s) {
        SeedEntropyProvider.tag = s;
    }

    public static String getTag() {
        return SeedEntropyProvider.tag;
    }

    static {
        // Static initializers run in textual order, so tag is still null here.
        if (getTag() != null) setTag("");
    }

    private static String tag;
}
