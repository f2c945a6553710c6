/*
 * Selector variant chosen by type ID, naming passcode grids by explicit identifiers.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class PasscodeGridIdSelector extends PasscodeGridSelector{
  public List<String> passcodeGridIds;
}
