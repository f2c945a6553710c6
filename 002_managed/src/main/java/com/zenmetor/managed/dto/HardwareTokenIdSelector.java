/*
 * Selector variant chosen by type ID, naming hardware tokens by explicit identifiers.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class HardwareTokenIdSelector extends HardwareTokenSelector {
  public List<String> hardwareTokenIds;
}
