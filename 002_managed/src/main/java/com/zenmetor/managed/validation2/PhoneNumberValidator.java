/*
 * Checks a phone number value for the ValidPhoneNumber constraint by delegating to
 * PhoneManager.isValidPhoneNumber, with its error text built once in a static block.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.otp.PhoneManager;
import com.zenmetor.managed.validation.ValidPhoneNumber;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PhoneNumberValidator implements ConstraintValidator<ValidPhoneNumber, String> {

    private static final String invalidPhoneMessage;

    // Decodes the stored message text
    static {
        final char[] chars = "".toCharArray();

        for (int i = 0; i < chars.length; i++) {
            final int mask;

            switch (i % 7) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 29;
                    break;
                case 4:
                    mask = 12;
                    break;
                case 5:
                    mask = 104;
                    break;
                default:
                    mask = 62;
                    break;
            }

            // Each character is XORed with 37 XORed with a mask chosen by position modulo 7.
            chars[i] = (char) (chars[i] ^ (37 ^ mask));
        }

        invalidPhoneMessage = new String(chars).intern();
    }

    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext context) {
        final var statusCode = ValidatorFacade.getStatusCode();

        // With the default violation disabled, the only message that can be reported is the one
        // added below.
        context.disableDefaultConstraintViolation();

        final var status = statusCode;
        final var retval = PhoneManager.isValidPhoneNumber(value);

        // A custom violation is added only when the status code is zero; with any other code an
        // invalid number still returns false but adds no violation.
        if (status == 0) {
            if (!retval) {
                context.buildConstraintViolationWithTemplate(invalidPhoneMessage).addConstraintViolation();
                return false;
            }
        }

        // Returns the PhoneManager result on every path.
        return retval;
    }
}
