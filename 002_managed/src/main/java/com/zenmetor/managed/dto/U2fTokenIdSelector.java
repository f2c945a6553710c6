/*
 * Selector variant chosen by type ID, naming U2F tokens by explicit identifiers.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class U2fTokenIdSelector extends U2fTokenSelector {
  public List<String> u2fTokenIds;
}
