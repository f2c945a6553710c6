/*
 * Class-level check on GroupCreateForm that fails when the repository already holds a user group
 * with the form's trimmed name, reporting one custom violation built from messages[0] and attached
 * to the property node named by messages[1].
 */
package com.zenmetor.managed.dto.validation;

import com.zenmetor.managed.dto2.GroupCreateForm;
import com.zenmetor.managed.api.model.form.constraint.UniqueName;
import com.zenmetor.managed.audit.ManagedRepository;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class UniqueNameValidator implements ConstraintValidator<UniqueName, GroupCreateForm> {

    private final ManagedRepository databaseService;

    public UniqueNameValidator(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public boolean isValid(GroupCreateForm form, ConstraintValidatorContext context) {
        // Drops the annotation's default message so only the violation built below is reported.
        context.disableDefaultConstraintViolation();
        // A null name is treated as valid here.
        if (form.name != null) {
            // Trimming makes " ops " collide with an existing "ops".
            boolean exists = databaseService.findUserGroupByName(form.name.trim()) != null;
            if (exists) {
                context.buildConstraintViolationWithTemplate(String.format(messages[0], escapeTemplate(form.name.trim())))
                        .addPropertyNode(messages[1])
                        .addConstraintViolation();
                return false;
            }
        }
        return true;
    }

    // Keeps user input from being interpreted as message parameters or expressions.
    private static String escapeTemplate(String value) {
        // Backslashes are escaped first, since escaping them later would double the backslashes
        // just added; "{x}$" becomes "\{x\}\$".
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }

    private static final String[] messages;

    static {
        // Decodes the obfuscated string constants, each chunk prefixed by its length.
        String[] cachedStrings = new String[2];
        // Chunks are read back to back: the first is 40 characters, and each later one starts one
        // past the previous end, where a single character gives its length; the two slots in
        // cachedStrings become messages[0] and messages[1].
        int cachedStringsIndex = 0;
        String encoded = "";
        int length = encoded.length();
        int encodingBound = 40;
        int consumerIndex = -1;
        while (true) {
            consumerIndex++;
            char[] chars = encoded.substring(consumerIndex, consumerIndex + encodingBound).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (49 ^ mask(i)));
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
     * Per-position key, cycling every seven characters, combined with 49 in the loop.
     */
    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 29;
            case 1:
                return 29;
            case 2:
                return 6;
            case 3:
                return 48;
            case 4:
                return 118;
            case 5:
                return 6;
            default:
                return 92;
        }
    }
}
