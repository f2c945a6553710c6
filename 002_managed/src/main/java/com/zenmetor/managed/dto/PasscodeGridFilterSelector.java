/*
 * Selector variant chosen by type FILTER, picking passcode grids by search keywords.
 */
package com.zenmetor.managed.dto;

public class PasscodeGridFilterSelector extends PasscodeGridSelector {
  public String keywords;
}
