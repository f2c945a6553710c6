/*
 * One page of offline bypass codes for a username and application, with paging state and search
 * keywords.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class OfflineBypassCodePageDto implements Form {

  public List<OfflineBypassCodeDto> offlineBypassCodes;
  public String username;
  public String applicationName;

  public long pageCount;
  public int pageSize;
  public long currentPage;
  public String keywords;
}
