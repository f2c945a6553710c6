/*
 * One page of UserDetails with total and filtered counts, page count, size and position, and the
 * keyword, state, group and sort values sent with it.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserPage implements Form {

    public List<UserDetails> users;

    public long allUsersCount;
    public long filteredUsersCount;
    public long pageCount;
    public int pageSize;
    public long currentPage;

    public String keywords;
    public List<String> stateFilters;
    public List<String> groupIds;
    public String sortByOrder;
    public String sortByField;

}
