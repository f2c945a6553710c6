/*
 * Two enable flags with lists of usernames and group names; implements no Form.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserGroupSelection {
    public boolean usersEnabled;
    public boolean groupsEnabled;
    public List<String> usernames;
    public List<String> groupNames;
}
