/*
 * Tagged message that also carries supported locales and a logo type; the factory sets only the
 * tag and message and leaves the other two fields null.
 */
package com.zenmetor.managed.api.payload;

import java.util.List;

public class LocalizedNotification implements AuthenticationPayload {
    public String tag;
    public String message;
    public List<String> supportedLocales;
    public String iframeLogoType;

    public static LocalizedNotification with(String tag, String message) {
        var n = new LocalizedNotification();
        n.tag = tag;
        n.message = message;
        return n;
    }
}
