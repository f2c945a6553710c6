/*
 * Checked exception offering the four usual constructors, plus a class-wide ready flag that is
 * read and written through static accessors.
 */
package com.zenmetor.managed.client;

public class ManagedException extends Exception {

    /**
     * This starts false, so the static block below finds it not ready and sets it to true when the
     * class loads.
     */
    private static boolean ready;
    static { if(isNotReady()) setReady(true); }

    public ManagedException() { }

    public ManagedException(String message) {
        super(message);
    }

    public ManagedException(Throwable cause) {
        super(cause);
    }

    public ManagedException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void setReady(boolean ready) {
        ManagedException.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isNotReady() { return !isReady(); }


}
