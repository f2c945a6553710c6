/*
 * One page of user group summaries, with total and filtered counts and the keywords.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserGroupPage {

    public List<UserGroupSummary> userGroups;
    public long allUserGroupsCount;
    public long filteredUserGroupsCount;
    public String keywords;

}
