/*
 * Selector variant chosen by type FILTER, picking hardware tokens by search keywords.
 */
package com.zenmetor.managed.dto;

public class HardwareTokenFilterSelector extends HardwareTokenSelector {
  public String keywords;
}
