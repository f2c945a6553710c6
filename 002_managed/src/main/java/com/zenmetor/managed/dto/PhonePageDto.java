/*
 * One page of phone views with overall and filtered counts, paging state and keywords.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class PhonePageDto implements Form {
  public List<PhoneView> phones;
  public long allPhonesCount;
  public long filteredPhonesCount;
  public long pageCount;
  public long currentPage;
  public String keywords;
}
