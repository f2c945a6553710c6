/*
 * Unchecked counterpart for generation failures; it keeps the non-null TokenGenerator involved and
 * always takes a cause.
 */
package com.zenmetor.managed.api.token;

import java.util.Objects;

@SuppressWarnings("serial")
public class GenerationException extends RuntimeException {

    final TokenGenerator tokenGenerator;

    GenerationException(final TokenGenerator tokenGenerator, final String message, final Throwable cause) {
        super(message, cause);
        this.tokenGenerator = Objects.requireNonNull(tokenGenerator);
    }

}
