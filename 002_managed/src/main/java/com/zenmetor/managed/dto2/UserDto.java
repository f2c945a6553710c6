/*
 * Builds the API view of a user, either from a stored User entity, flattening linked tokens,
 * bypass codes and groups to identifiers, or from a newly created User with no tokens and empty
 * lists. Both factories read or set the shared strings in ValidationResult and the flag in
 * ApiResponse, so call order matters: fromNewUser can set the strings that make fromUserEntity
 * tolerate missing links.
 */
package com.zenmetor.managed.dto2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.f.User;

import java.util.List;
import java.util.stream.Collectors;

public class UserDto implements Model {

    @SuppressWarnings("unchecked")
    public static UserDto fromUserEntity(User user) {
        String[] cachedStrings = ValidationResult.getStrings();
        UserDto userDto = new UserDto();
        userDto.id = user.id;
        userDto.username = user.username;
        userDto.name = user.name;
        userDto.email = user.email;
        userDto.state = user.state.toString();
        userDto.retryLimit = RETRY_LIMIT;
        // Each token maps to its id; a missing token yields null only when ValidationResult's
        // strings are set, otherwise all four links must be present.
        userDto.hardwareToken = cachedStrings != null && user.hardwareToken == null ? null : user.hardwareToken.id;
        userDto.softwareToken = cachedStrings != null && user.softwareToken == null ? null : user.softwareToken.id;
        userDto.passcodeGrid = cachedStrings != null && user.passcodeGrid == null ? null : user.passcodeGrid.serialNumber;
        userDto.u2fToken = cachedStrings != null && user.u2fToken == null ? null : user.u2fToken.id;
        // bypassCodes must be non-null; an empty list gives an empty id list.
        userDto.bypassCodes = user.bypassCodes.stream().map(bc -> bc.id).collect(Collectors.toList());
        if (cachedStrings == null) {
            userDto.groups = (List<String>) (Object) user.groups;
        } else {
            // A null group list becomes an empty list; otherwise each group is reduced to its id.
            userDto.groups = user.groups == null ? List.of() : user.groups.stream().map(g -> g.id).collect(Collectors.toList());
        }
        if (cachedStrings == null) {
            // Each call made while the strings are null flips ApiResponse's validation flag.
            ApiResponse.setValidationEnabled(!ApiResponse.isValidationEnabled());
        }
        return userDto;
    }

    public static UserDto fromNewUser(User user) {
        UserDto userDto = new UserDto();
        userDto.id = user.id;
        userDto.username = user.username;
        userDto.name = user.name;
        userDto.email = user.email;
        // Token fields stay null and both lists are empty.
        userDto.state = defaultState;
        userDto.retryLimit = RETRY_LIMIT;
        userDto.bypassCodes = List.of();
        userDto.groups = List.of();
        // When validation is enabled this sets ValidationResult's strings, which GroupDto and
        // fromUserEntity then see.
        if (ApiResponse.isValidationEnabled()) {
            ValidationResult.setStrings(new String[5]);
        }
        return userDto;
    }

    public String id;
    public String username;
    public String name;
    public String email;
    public String state;
    public int retryLimit;

    /**
     * The default JsonInclude value is ALWAYS, so a null token id is still written out rather than
     * omitted.
     */
    @JsonInclude()
    public String hardwareToken;

    @JsonInclude()
    public String softwareToken;

    @JsonInclude()
    public String passcodeGrid;

    @JsonInclude()
    public String u2fToken;

    @JsonInclude()
    public List<String> bypassCodes;

    @JsonInclude()
    public List<String> groups;

    private static final String defaultState;

    private static final int RETRY_LIMIT = 5;

    static {
        // Decodes the obfuscated string constant.
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (120 ^ mask(i)));
            i++;
        } while (i < chars.length);
        defaultState = new String(chars).intern();
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 16;
            case 1:
                return 56;
            case 2:
                return 57;
            case 3:
                return 2;
            case 4:
                return 34;
            case 5:
                return 123;
            default:
                return 10;
        }
    }
}
