/*
 * An Authenticator2 that always reports not ready and throws UnsupportedOperationException on
 * every authenticate call.
 */
package com.zenmetor.managed.audit;

public class DisabledMailService implements Authenticator2 {

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void authenticate(final String hmac, final String nonce) {
        throw new UnsupportedOperationException();
    }

}
