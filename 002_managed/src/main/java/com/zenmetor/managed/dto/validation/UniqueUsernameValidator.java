/*
 * Class-level check on UserCreateForm that fails when the repository already has a user with the
 * form's trimmed username, emitting one custom violation whose template is messages[1] and whose
 * property node is messages[0], the reverse order of UniqueNameValidator.
 */
package com.zenmetor.managed.dto.validation;

import com.zenmetor.managed.dto2.UserCreateForm;
import com.zenmetor.managed.api.model.form.constraint.UniqueUsername;
import com.zenmetor.managed.audit.ManagedRepository;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class UniqueUsernameValidator implements ConstraintValidator<UniqueUsername, UserCreateForm> {

    private final ManagedRepository databaseService;

    public UniqueUsernameValidator(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public boolean isValid(UserCreateForm userCreateForm, ConstraintValidatorContext context) {
        // Without this the annotation's default message would be reported alongside the custom one
        // when the check fails.
        context.disableDefaultConstraintViolation();
        // username has no null check here, so the form must carry a non-null username before this
        // runs; surrounding whitespace is trimmed before the lookup.
        boolean exists = databaseService.findUserByUsername(userCreateForm.username.trim()) != null;
        if (exists) {
            context.buildConstraintViolationWithTemplate(String.format(messages[1], escapeTemplate(userCreateForm.username.trim())))
                    .addPropertyNode(messages[0])
                    .addConstraintViolation();
            return false;
        }
        return true;
    }

    // Keeps user input from being interpreted as message parameters or expressions.
    private static String escapeTemplate(String value) {
        // Same escaping order as the name check, backslash first so added escapes are not escaped
        // again; "a\b{" becomes "a\\b\{".
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }

    private static final String[] messages;

    static {
        // Decodes the obfuscated string constants, each chunk prefixed by its length.
        String[] cachedStrings = new String[2];
        // The first chunk has a fixed length of 8; each later chunk begins one character after the
        // previous one, that character holding its length, and the two results fill messages[0]
        // and messages[1].
        int cachedStringsIndex = 0;
        String encoded = "";
        int length = encoded.length();
        int encodingBound = 8;
        int consumerIndex = -1;
        while (true) {
            consumerIndex++;
            char[] chars = encoded.substring(consumerIndex, consumerIndex + encodingBound).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (24 ^ mask(i)));
                i++;
            } while (i < chars.length);
            cachedStrings[cachedStringsIndex++] = new String(chars).intern();
            if ((consumerIndex += encodingBound) < length) {
                encodingBound = encoded.charAt(consumerIndex);
            } else {
                break;
            }
        }
        messages = cachedStrings;
    }

    /**
     * Seven-position repeating key, combined with 24 and each character in the loop.
     */
    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 75;
            case 1:
                return 107;
            case 2:
                return 100;
            case 3:
                return 39;
            case 4:
                return 92;
            case 5:
                return 51;
            default:
                return 106;
        }
    }
}
