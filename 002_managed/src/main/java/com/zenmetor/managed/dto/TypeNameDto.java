/*
 * Carries a type name, checked by ValidTypeNameDto when TypeNameGroup is validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.TypeNameGroup;
import com.zenmetor.managed.web.api.dto.validation.ValidTypeNameDto;

@ValidTypeNameDto(groups = TypeNameGroup.class)
public class TypeNameDto implements Form {

  public String typeName;

}
