/*
 * Checked failure raised while extracting token bytes, holding the TokenGenerator involved. Its
 * constructors are package-private and throw NullPointerException for a null generator.
 */
package com.zenmetor.managed.api.token;

import java.util.Objects;

@SuppressWarnings("serial")
public class ExtractionException extends Exception {

    final TokenGenerator tokenGenerator;

    ExtractionException(final TokenGenerator tokenGenerator, final String message) {
        super(message);
        this.tokenGenerator = Objects.requireNonNull(tokenGenerator);
    }

    ExtractionException(final TokenGenerator tokenGenerator, final String message, final Throwable cause) {
        super(message, cause);
        this.tokenGenerator = Objects.requireNonNull(tokenGenerator);
    }

}
