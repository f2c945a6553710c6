package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.UserGroupRequest;
import com.zenmetor.managed.validation.UniqueUsername;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class UniqueUsernameValidator implements ConstraintValidator<UniqueUsername, UserGroupRequest> {

    private final ManagedRepository databaseService;
    private final String currentName;

    public UniqueUsernameValidator(ManagedRepository databaseService, String currentName) {
        this.databaseService = databaseService;
        this.currentName = currentName;
    }

    @Override
    public boolean isValid(UserGroupRequest userGroupRequest, ConstraintValidatorContext constraintValidatorContext) {
        constraintValidatorContext.disableDefaultConstraintViolation();

        boolean hasName = userGroupRequest.name != null;
        if (!hasName) {
            constraintValidatorContext.buildConstraintViolationWithTemplate(messages[1])
                    .addPropertyNode(messages[2]).addConstraintViolation();
            return false;
        }

        boolean nameExists = databaseService.findUserGroupByName(userGroupRequest.name.trim()) != null;

        if(nameExists && !userGroupRequest.name.trim().equals(currentName)){
            constraintValidatorContext.buildConstraintViolationWithTemplate(String.format(messages[3], escapeMessageParameter(userGroupRequest.name.trim())))
                    .addPropertyNode(messages[0]).addConstraintViolation();
            return false;
        }

        return true;
    }

    private static String escapeMessageParameter(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }

    private static final int[] XOR_KEYS = {22, 54, 3, 10, 33, 96, 102};

    private static final String[] messages;

    static {
        String[] decoded = new String[4];
        int count = decode("", '\u0004', 61, decoded, 0);
        decode("", '\u0004', 32, decoded, count);
        messages = decoded;
    }

    // Splits the blob into length-prefixed chunks, XOR-decodes each one into target and returns the next free index
    private static int decode(String blob, char firstLength, int key, String[] target, int count) {
        int length = blob.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ XOR_KEYS[index % 7]));
                index++;
            } while (index < chars.length);
            target[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = blob.charAt(position);
        }
    }
}
