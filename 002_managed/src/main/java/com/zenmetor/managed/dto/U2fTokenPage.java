/*
 * One page of U2F token summaries, with total and filtered counts, page count, current page and
 * search keywords.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class U2fTokenPage implements Form {

  public List<U2FTokenSummary> u2fTokens;
  public long allU2FTokensCount;
  public long filteredU2FTokensCount;
  public long pageCount;
  public long currentPage;
  public String keywords;

  public U2fTokenPage() {
  }

}
