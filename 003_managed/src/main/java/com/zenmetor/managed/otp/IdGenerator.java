/*
 * Builds identifiers by letting a BytesHandler fill a 20-byte buffer and hex-encoding it, and
 * keeps a static int with accessors; the class is never instantiated.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.BytesHandler;

import org.apache.commons.codec.binary.Hex;

public final class IdGenerator {

    private static int guard;

    static {
        if (getGuard() != 0) {
            setGuard(46);
        }
    }

    private IdGenerator() {
        throw new AssertionError();
    }

    public static String generateId(BytesHandler bytesHandler) {
        final byte[] id = new byte[20];
        bytesHandler.handleBytes(id);
        // Twenty bytes always encode to 40 lowercase hex characters.
        return Hex.encodeHexString(id);
    }

    public static void setGuard(int x) {
    	guard = x;
    }

    public static int getGuard() {
    	return guard;
    }

    public static int getGate() {
    	return getGuard() == 0 ? 0x05f : 0x000;
    }
}
