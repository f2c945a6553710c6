/*
 * Static helpers that draw random digits through RandomUtil with the given BytesHandler, for new
 * grids and their serial numbers. The private constructor throws, so the class is never
 * instantiated.
 */
package com.zenmetor.managed.grid;

import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.otp.RandomUtil;

public final class PasscodeGridGenerator {
    private static final String DIGITS = "0123456789";
    public static final int SERIAL_NUMBER_LENGTH = 10;

    private PasscodeGridGenerator() {
        throw new AssertionError();
    }

    public static ColorGrid generateGrid(BytesHandler bytesHandler) {
        // Draws 25 random digits, one per cell, in the row-major order ColorGrid reads.
        return new ColorGrid(RandomUtil.randomString(bytesHandler, DIGITS, ColorGrid.ROWS * ColorGrid.COLUMNS));
    }

    // A random serial number that no other passcode grid has
    public static String generateUniqueSerialNumber(BytesHandler bytesHandler, ManagedRepository repository) {
        String serialNumber;
        // Draws again whenever the repository already has a grid with this code; there are 10^10
        // possible serials.
        do {
            serialNumber = RandomUtil.randomString(bytesHandler, DIGITS, SERIAL_NUMBER_LENGTH);
        } while (repository.findPasscodeGridByCode(serialNumber) != null);
        return serialNumber;
    }
}
