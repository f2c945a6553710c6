/*
 * Gson-based codec fixed to LoginToken, reachable only through with(key, random) because the
 * constructor is private; instances share the class's identifier bytes.
 */
package com.zenmetor.managed.api.token;

import com.zenmetor.managed.audit.BytesHandler;

public class LoginTokenCodec extends GsonTokenCodec<LoginToken> {

    private static final byte[] identifier = {};

    private LoginTokenCodec(final byte[] key, final BytesHandler random) {
        super(LoginToken.class, identifier, key, random);
    }

    public static LoginTokenCodec with(final byte[] key, final BytesHandler random) {
        return new LoginTokenCodec(key, random);
    }

}
