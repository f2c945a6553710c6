/*
 * Accepts a missing or blank key, and otherwise accepts the text only if PemReader parses it into
 * a non-null private key.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.app.web.dto.validation.ValidPrivateKey;
import com.zenmetor.managed.certificates.PemReader;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.spec.InvalidKeySpecException;

/**
 * A PEM private key; an empty key is allowed (the stored key is kept).
 */
public class PrivateKeyValidator implements ConstraintValidator<ValidPrivateKey, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.isBlank()) {
            return true;
        }
        // Parse errors of these two kinds become false; any other exception from the parser
        // propagates out of the validation run.
        try {
            return new PemReader().parsePrivateKey(value) != null;
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            return false;
        }
    }
}
