/*
 * One page of passcode grid views with overall and filtered counts, paging state and keywords.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class PasscodeGridPageDto {
  public List<PasscodeGridView> passcodeGrids;
  public long allPasscodeGridsCount;
  public long filteredPasscodeGridsCount;
  public long pageCount;
  public long currentPage;
  public String keywords;
}
