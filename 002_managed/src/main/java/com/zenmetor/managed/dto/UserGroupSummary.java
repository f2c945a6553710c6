/*
 * Summary of a user group; fromEntity copies the id, name and description from the entity.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.UserGroup;

public class UserGroupSummary implements Form {

    public String id;
    public String name;
    public String description;
    public int userCount;
    public UserPage paginatedUsersList;

    public static UserGroupSummary fromEntity(UserGroup userGroup) {
        var dto = new UserGroupSummary();
        dto.id = userGroup.id;
        dto.name = userGroup.name;
        dto.description = userGroup.description;
        // The count is set to 0 here and paginatedUsersList stays null, because this method does
        // not count the group's members.
        dto.userCount = 0;
        return dto;
    }

}
