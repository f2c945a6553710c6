/*
 * One page of groups with page count, size and current index.
 */
package com.zenmetor.managed.dto2;

import java.util.List;

public class UserGroupPage {
  public List<GroupDto> userGroups;
  public long pageCount;
  public int pageSize;
  public long currentPage;
}
