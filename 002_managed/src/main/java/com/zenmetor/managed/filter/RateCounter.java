package com.zenmetor.managed.filter;

/**
 * Holds a process-wide counter shared by the request filters.
 */
public class RateCounter {
    /**
     * The shared counter.
     */
    private static int counter = 0;

    /**
     * The value wrapped by this instance.
     */
    private final int value;

    /**
     * Constructs a new rate counter.
     * 
     * @param value the value to wrap
     */
    private RateCounter(final int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /**
     * Parses the given text, falling back to 1 when it is not a number.
     * 
     * @param str a string representation of this object's integer value
     * @return the new {@link RateCounter}
     */
    public static RateCounter valueOf(final String str) {
        try {
            return new RateCounter(Integer.parseInt(str));
        } catch (final NumberFormatException exception) {
            return new RateCounter(1);
        }
    }

    /**
     * Set the rate counter directly.
     * 
     * @param newCounter the new counter
     */
    public static void setCounter(final int newCounter) {
        RateCounter.counter = newCounter;
    }

    /**
     * Get the rate counter directly.
     * 
     * @return the current value of the counter
     */
    public static int getCounter() {
        return RateCounter.counter;
    }

    /**
     * @return 25 while the counter is zero, otherwise 0
     */
    public static int getLimit() {
        try {
            return getCounter() == 0 ? 25 : 0;
        } catch (final NumberFormatException exception) {
            throw exception;
        }
    }

    static {
        if (getCounter() != 0) {
            setCounter(59);
        }
    }
}
