/*
 * Checks a PolicyCreateDto for the ValidUniqueUsername constraint by looking up its trimmed name
 * through ManagedRepository.findPolicyByName, then passes a name not found to TimeWindowValidator
 * with the same context. The flag from ValidatorFacade picks the path: only a nonzero flag with a
 * non-null name reaches the lookup. Every other path adds a violation on property node message 1
 * and returns false. Messages come from a table built once in a static block, and names are
 * escaped before being placed into a template.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.PolicyCreateDto;
import com.zenmetor.managed.validation.ValidUniqueUsername;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class UniqueUsernameValidator2 implements ConstraintValidator<ValidUniqueUsername, PolicyCreateDto> {

    private final ManagedRepository databaseService;
    private final TimeSource timeService;

    public UniqueUsernameValidator2(final ManagedRepository databaseService, final TimeSource timeService) {
        this.databaseService = databaseService;
        this.timeService = timeService;
    }

    @Override
    public boolean isValid(final PolicyCreateDto obj, final ConstraintValidatorContext context) {
        final var flagValue = ValidatorFacade.getFlag();

        context.disableDefaultConstraintViolation();

        final var flag = flagValue;
        // Default text is the escaped, untrimmed name; only the zero-flag path uses it, since the
        // nonzero path either returns or replaces it. obj must be non-null here.
        String message = escapeMessageText(obj.name);

        if (flag != 0) {
            if (obj.name != null) {
                // The name is trimmed before lookup, so " Sales " and "Sales" find the same
                // policy.
                final var existing = databaseService.findPolicyByName(obj.name.trim());

                if (existing != null) {
                    // A name already taken is reported with the escaped trimmed name formatted
                    // into message 2 at property node message 0.
                    context.buildConstraintViolationWithTemplate(String.format(validationMessages[2], escapeMessageText(obj.name.trim()))).addPropertyNode(validationMessages[0]).addConstraintViolation();
                    return false;
                } else {
                    // When the name is free, the result and any violations come from
                    // TimeWindowValidator, which shares this context.
                    final var validator = new TimeWindowValidator(timeService);
                    return validator.isValid(obj, context);
                }
            }

            // Nonzero flag with a null name: message 3 replaces the default text.
            message = validationMessages[3];
        }

        context.buildConstraintViolationWithTemplate(message).addPropertyNode(validationMessages[1]).addConstraintViolation();
        return false;
    }

    // Escapes characters that have a meaning in message templates so the text is shown literally
    private static String escapeMessageText(final String value) {
        if (value == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder(value.length());

        for (final char c : value.toCharArray()) {
            // Same escaping as in CsvUserImportValidator, so x$y becomes x\$y.
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                builder.append('\\');
            }

            builder.append(c);
        }

        return builder.toString();
    }

    private static final String[] validationMessages;

    static {
        // Four slots filled in order by the two unpack calls; isValid uses indexes 0 to 3.
        final String[] messages = new String[4];
        int count = 0;

        count = unpack("", 4, 25, messages, count);
        count = unpack("", 41, 76, messages, count);

        validationMessages = messages;
    }

    // Splits a length-prefixed string into its parts and decodes each one
    private static int unpack(final String packed, int partLength, final int key, final String[] target, int count) {
        // The first part's length comes from partLength, each later one from the character after
        // the previous part, which the increment then skips.
        int index = -1;

        while (true) {
            index++;
            target[count++] = decode(packed.substring(index, index + partLength), key);
            index += partLength;

            if (index >= packed.length()) {
                return count;
            }

            partLength = packed.charAt(index);
        }
    }

    // Decodes one stored message part
    private static String decode(final String part, final int key) {
        final char[] chars = part.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            final int mask;

            switch (i % 7) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 65;
                    break;
                case 4:
                    mask = 127;
                    break;
                case 5:
                    mask = 9;
                    break;
                default:
                    mask = 89;
                    break;
            }

            // Same XOR step as in CsvUserImportValidator but with this class's own masks; the key
            // comes from the static block.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }

        return new String(chars).intern();
    }
}
