/*
 * Selector variant chosen by type FILTER, picking U2F tokens by search keywords.
 */
package com.zenmetor.managed.dto;

public class U2fTokenFilterSelector extends U2fTokenSelector {
  public String keywords;
}
