/*
 * Selector variant chosen by type FILTER, matching users by keywords plus state and group filters.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserFilterSelector extends UserSelector {
  public String keywords;
  public List<String> stateFilters;
  public List<String> groupFilters;
}
