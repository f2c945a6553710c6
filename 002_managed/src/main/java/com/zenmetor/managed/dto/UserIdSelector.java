/*
 * Selector variant chosen by type ID, naming users by explicit identifiers.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserIdSelector extends UserSelector{
  public List<String> userIds;
}
