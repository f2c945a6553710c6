/*
 * Validates a single hardware token request against three rules: the serial must not already be
 * stored, the seed must parse as hex, and the type must be in a fixed set. Every check runs and
 * each failure adds its own violation, so one request can report up to three. The result is false
 * if any check failed.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.otp.Totp;
import com.zenmetor.managed.dto.HardwareTokenRequest;
import com.zenmetor.managed.web.api.dto.validation.ValidHardwareTokenRequest;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Set;

public class HardwareTokenValidator implements ConstraintValidator<ValidHardwareTokenRequest, HardwareTokenRequest> {

    /**
     * These are the accepted token types, taken from the string table and matched exactly and
     * case-sensitively.
     */
    private final Set<String> tokenTypeList = Set.of(
        STRINGS[8],
        STRINGS[5],
        STRINGS[7],
        STRINGS[12],
        STRINGS[10],
        STRINGS[3]
    );

    private final ManagedRepository databaseService;

    public HardwareTokenValidator(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public boolean isValid(HardwareTokenRequest request, ConstraintValidatorContext context) {
        // With the default violation turned off, only the per-field violations built below are
        // reported.
        context.disableDefaultConstraintViolation();

        boolean valid = true;

        // The serial is looked up in the repository only. The violation is attached to the
        // STRINGS[6] property.
        if (this.databaseService.findHardwareTokenBySerial(request.serialNumber) != null) {
            // The escaped serial is spliced between two table strings to form the template, so the
            // message names the conflicting serial without it being read as a template expression.
            final String message = STRINGS[2] + escapeMessageParameter(request.serialNumber) + STRINGS[4];
            context
                .buildConstraintViolationWithTemplate(message)
                .addPropertyNode(STRINGS[6])
                .addConstraintViolation();

            valid = false;
        }
        
        // Only whether IllegalArgumentException is thrown matters here; the parsed value is
        // discarded. A bad seed is reported on the STRINGS[0] property.
        try {
            Totp.parseHexBinary(request.seed);     
        } catch (IllegalArgumentException e) {
            context
                .buildConstraintViolationWithTemplate(STRINGS[11])
                .addPropertyNode(STRINGS[0])
                .addConstraintViolation();

            valid = false;
        }

        // A null type is rejected the same way as an unknown one, with the violation on the
        // STRINGS[9] property.
        if (request.type == null || this.tokenTypeList.contains(request.type) == false) {
            context
                .buildConstraintViolationWithTemplate(STRINGS[1])
                .addPropertyNode(STRINGS[9])
                .addConstraintViolation();
                
            valid = false;
        }

        // Each failed check only clears the flag, so the later checks still run and add their own
        // violations.
        return valid;
	}

    /**
     * Puts a backslash before \, {, } and $ so that the serial is taken literally by the message
     * interpolator; for example, x$y becomes x\$y. A null value stays null.
     */
    private static String escapeMessageParameter(String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    // Message and property-name table, decoded at class load from two packed blocks.
    private static final String[] STRINGS;

    static {
        // Reads two packed blocks, each with its own first length and key. The char after each
        // chunk gives the next length, and the end of the first block switches to the second. The
        // loop stops at the end of the second block.
        String[] strings = new String[13];
        int count = 0;
        String packed = "";
        int length = packed.length();
        int chunkLength = 4;
        int offset = -1;
        int key = 106;
        boolean lastBlock = false;
        while (true) {
            offset++;
            strings[count++] = decode(packed.substring(offset, offset + chunkLength).toCharArray(), key);
            if ((offset += chunkLength) < length) {
                chunkLength = packed.charAt(offset);
            } else if (!lastBlock) {
                packed = "";
                length = packed.length();
                chunkLength = 18;
                offset = -1;
                key = 89;
                lastBlock = true;
            } else {
                break;
            }
        }
        STRINGS = strings;
    }

    /**
     * Each char is XORed in place with key ^ mask, where the mask cycles by index modulo 7. For
     * example, index 4 uses mask 106, so with key 106 the XOR value is 0 and that char is
     * unchanged.
     */
    private static String decode(char[] chars, int key) {
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 66;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 2;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
