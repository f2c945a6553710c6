/*
 * Plain tag and message pair, with a factory that sets both fields in one call.
 */
package com.zenmetor.managed.api.payload;

public class TaggedMessage implements AuthenticationPayload {
    public String tag;
    public String message;

    public static TaggedMessage with(String tag, String message) {
        var n = new TaggedMessage();

        n.tag = tag;
        n.message = message;

        return n;
    }
}
