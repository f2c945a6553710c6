/*
 * Plain view of one managed account: flags for setup and for enabling or adding users and groups,
 * plus user, group and grant lists.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class ManagedAccountView implements Form {
    public String id;
    public String username;
    public boolean configured;
    public boolean usersEnabled;
    public boolean groupsEnabled;
    public boolean canAddUser;
    public boolean canAddGroup;
    public List<UserReference> users;
    public List<GroupRef> groups;
    public List<UserGrantDetail> accounts;
}
