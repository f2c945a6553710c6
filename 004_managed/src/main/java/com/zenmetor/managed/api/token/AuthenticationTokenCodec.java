/*
 * Gson-based codec fixed to AuthenticationToken. The private constructor forces callers through
 * with(key, random), and all instances share the class's identifier bytes.
 */
package com.zenmetor.managed.api.token;

import com.zenmetor.managed.audit.BytesHandler;

public class AuthenticationTokenCodec extends GsonTokenCodec<AuthenticationToken> {

    private static final byte[] identifier = {};

    private AuthenticationTokenCodec(final byte[] key, final BytesHandler random) {
        super(AuthenticationToken.class, identifier, key, random);
    }

    public static AuthenticationTokenCodec with(final byte[] key, final BytesHandler random) {
        return new AuthenticationTokenCodec(key, random);
    }

}
