package com.zenmetor.managed.api.token;

import com.zenmetor.managed.service.RandomService;

public class AuthenticationTokenCodec extends GsonTokenCodec<AuthenticationToken> {

    private static final byte[] identifier = {};

    private AuthenticationTokenCodec(final byte[] key, final RandomService random) {
        super(AuthenticationToken.class, identifier, key, random);
    }

    public static AuthenticationTokenCodec with(final byte[] key, final RandomService random) {
        return new AuthenticationTokenCodec(key, random);
    }

}
