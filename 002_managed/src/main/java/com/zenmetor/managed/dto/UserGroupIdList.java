/*
 * A form body carrying a list of user group ids.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserGroupIdList implements Form {

    public List<String> userGroupIds;

}
