/*
 * One page of bypass codes with user, overall and filtered counts, paging state and search
 * keywords.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class BypassCodePageDto implements Form {
  public List<BypassCodeDto> bypassCodes;
  public long allUsersCount;
  public long allBypassCodesCount;
  public long filteredBypassCodesCount;
  public long pageCount;
  public int pageSize;
  public long currentPage;
  public String keywords;
}
