/*
 * Accepts a type name DTO only when it names a known application type, and otherwise reports one
 * violation on a single property. The violation message and the property name come from a string
 * table that is built once when the class loads.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.dto.TypeNameDto;
import com.zenmetor.managed.web.api.dto.validation.ValidTypeNameDto;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ApplicationTypeValidator implements ConstraintValidator<ValidTypeNameDto, TypeNameDto> {
    
    public ApplicationTypeValidator() {}

    @Override
    public boolean isValid(TypeNameDto typeNameDto, ConstraintValidatorContext context) {
        // With the default violation turned off, only the violation built below is reported,
        // carrying its own message and property node in place of the annotation's default message.
        context.disableDefaultConstraintViolation();

        // Any non-null result from fromName counts as a known type, and a null result goes to the
        // violation branch.
        if (Application.Type.fromName(typeNameDto.typeName) != null) {
            return true;
        } else  {
            // STRINGS[1] is used as the message template and STRINGS[0] as the property node the
            // violation is attached to.
            context.buildConstraintViolationWithTemplate(STRINGS[1])
                .addPropertyNode(STRINGS[0])
                .addConstraintViolation();

            return false;
        }
    }

    // Message and property-name table, decoded at class load.
    private static final String[] STRINGS;

    static {
        // Walks the packed text. The first entry spans a fixed number of chars, and the char just
        // after each entry gives the length of the next one, which the leading offset++ skips. The
        // walk stops once the offset reaches the end.
        String[] strings = new String[2];
        int count = 0;
        String packed = "";
        int length = packed.length();
        int chunkLength = 8;
        int offset = -1;
        while (true) {
            offset++;
            strings[count++] = decode(packed.substring(offset, offset + chunkLength).toCharArray(), 89);
            if ((offset += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        STRINGS = strings;
    }

    /**
     * Each char is XORed in place with key ^ mask, where the mask cycles by index modulo 7. For
     * example, index 8 uses mask 100, so with key 89 the char is XORed with 61.
     */
    private static String decode(char[] chars, int key) {
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 95;
                    break;
                case 4:
                    mask = 22;
                    break;
                case 5:
                    mask = 15;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
