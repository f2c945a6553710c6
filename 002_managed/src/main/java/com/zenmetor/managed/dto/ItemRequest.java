/*
 * Item form checked in ItemRequestGroup. name may be null but is at most 40 characters, and number
 * must pass ValidPhoneNumber.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.ItemRequestGroup;
import com.zenmetor.managed.validation.ValidPhoneNumber;

import jakarta.validation.constraints.Size;

public class ItemRequest implements Form {

  @Size(max = 40, message = "Name cannot be longer than 40 characters.", groups = {ItemRequestGroup.class})
  public String name;

  @ValidPhoneNumber(groups = {ItemRequestGroup.class})
  public String number;

}
