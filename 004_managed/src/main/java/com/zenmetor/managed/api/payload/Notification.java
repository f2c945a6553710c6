/*
 * Tagged message with an optional logo type, built through two factories.
 */
package com.zenmetor.managed.api.payload;

public class Notification implements AuthenticationPayload {
    public String tag;
    public String message;
    public String iframeLogoType;

    /**
     * Passes a null logo type, so otherwise it builds the same object as the three-argument form.
     */
    public static Notification with(String tag, String message) {
        return with(tag, message, null);
    }

    public static Notification with(String tag, String message, String iframeLogoType) {
        var n = new Notification();

        n.tag = tag;
        n.message = message;
        n.iframeLogoType = iframeLogoType;

        return n;
    }
}
