/*
 * Copies a UserGroup entity into a flat response model, replacing its user collection with a
 * count.
 */
package com.zenmetor.managed.dto2;

import com.zenmetor.managed.f.UserGroup;

public class GroupDto implements Model {

    public static GroupDto fromUserGroupEntity(UserGroup group) {
        String[] cachedStrings = ValidationResult.getStrings();
        GroupDto groupDto = new GroupDto();
        groupDto.id = group.id;
        groupDto.name = group.name;
        // A null users list becomes 0 only when ValidationResult's strings are set; otherwise
        // users must be non-null.
        groupDto.numberUsers = cachedStrings != null && group.users == null ? 0 : group.users.size();
        groupDto.description = group.description;
        return groupDto;
    }

    public String id;
    public String name;
    public String description;
    public int numberUsers;
}
