/*
 * Accepts a string only if it holds Base64 data whose detected content type equals a stored
 * constant. isValid removes another constant from the input, decodes the rest and passes the bytes
 * to MimeTypeDetector. It then compares the result. Each failure adds a violation from
 * constants[1] in place of the default message.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.otp.MimeTypeDetector;
import com.zenmetor.managed.validation.MimeType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.ByteArrayInputStream;
import java.util.Base64;

public class MimeTypeValidator
implements ConstraintValidator<MimeType, String> {
    /**
     * Filled by the static block: index 0 is the expected content type, 1 the violation template,
     * 2 the text removed from input before decoding.
     */
    private static final String[] constants;

    static {
        // decode the embedded strings, each stored after its length
        String[] strings = new String[3];
        int count = 0;
        String source = "";
        int length = "".length();
        char segmentLength = '\t';
        int position = -1;
        while (true) {
            ++position;
            char[] chars = source.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            boolean pending = chars.length <= 1;
            while (pending || index < chars.length) {
                int key;
                switch (index % 7) {
                    case 0: {
                        key = 99;
                        break;
                    }
                    case 1: {
                        key = 73;
                        break;
                    }
                    case 2: {
                        key = 105;
                        break;
                    }
                    case 3: {
                        key = 37;
                        break;
                    }
                    case 4: {
                        key = 113;
                        break;
                    }
                    case 5: {
                        key = 20;
                        break;
                    }
                    default: {
                        key = 31;
                    }
                }
                // Each character is XORed with a key picked by its index modulo 7, combined with
                // the fixed value 119.
                chars[index] = (char) (chars[index] ^ (119 ^ key));
                ++index;
                pending = false;
            }
            strings[count++] = new String(chars).intern();
            // Once position reaches the end the loop stops. Otherwise the character there gives
            // the next segment's length, and the pre-increment at the loop top skips past it.
            if ((position += segmentLength) >= length) {
                break;
            }
            segmentLength = source.charAt(position);
        }
        constants = strings;
    }

    @Override
    public boolean isValid(String string, ConstraintValidatorContext constraintValidatorContext) {
        int n = ValidatorFacade.getStatusCode();
        // With the default message disabled, each false return below adds its own violation.
        constraintValidatorContext.disableDefaultConstraintViolation();
        String value = string;
        if (n == 0) {
            if (value == null) {
                // A null value counts as valid, the usual Bean Validation convention, leaving null
                // checks to other constraints.
                return true;
            }
            try {
                // Every occurrence of constants[2] is removed, not only a leading one.
                value = string.replace(MimeTypeValidator.constants[2], "");
            }
            catch (Exception exception) {
                constraintValidatorContext.buildConstraintViolationWithTemplate(MimeTypeValidator.constants[1]).addConstraintViolation();
                return false;
            }
        }
        try {
            // The basic Base64 decoder rejects whitespace and URL-safe characters with
            // IllegalArgumentException, which the catch below turns into a violation.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.getDecoder().decode(value));
            boolean bl = MimeTypeDetector.getMimeType(byteArrayInputStream).equals(MimeTypeValidator.constants[0]);
            if (n != 0) return bl;
            if (bl) return true;
            constraintValidatorContext.buildConstraintViolationWithTemplate(MimeTypeValidator.constants[1]).addConstraintViolation();
            return false;
        }
        catch (Exception exception) {
            constraintValidatorContext.buildConstraintViolationWithTemplate(MimeTypeValidator.constants[1]).addConstraintViolation();
            return false;
        }
    }
}
