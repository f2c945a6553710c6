/*
 * One page of hardware tokens with overall and filtered counts, paging state, search keywords and
 * whether any users exist.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class HardwareTokenPageDto implements Form {
  public List<HardwareTokenDto> hardwareTokens;
  public long allHardwareTokensCount;
  public long filteredHardwareTokensCount;
  public long pageCount;
  public long currentPage;
  public String keywords;
  public boolean usersExist;
}
