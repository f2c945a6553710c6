/*
 * One page of users with page count, size and current index.
 */
package com.zenmetor.managed.dto2;

import java.util.List;

public class UserPage {
  public List<UserDto> users;
  public long pageCount;
  public int pageSize;
  public long currentPage;
}
