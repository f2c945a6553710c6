/*
 * Token with an id, a name and a public key, all public and initially null.
 */
package com.zenmetor.managed.api.payload;

import java.util.Objects;

public class Token {
    public String id;
    public String name;
    public String publicKey;

    /**
     * Throws NullPointerException for a null list and otherwise sets no fields.
     */
    public Token(final TokenList tokenList) {
        Objects.requireNonNull(tokenList);
    }
}
