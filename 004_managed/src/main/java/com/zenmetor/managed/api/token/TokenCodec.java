/*
 * Two-way contract: generate a string token from a payload, and extract it back given a time and
 * tolerance.
 */
package com.zenmetor.managed.api.token;

import java.util.Date;

public interface TokenCodec<T> {

    public String generate(final T token, final Date now);

    public T extract(final String token, final Date now, final Long toleranceWindow) throws TokenException;

}
