/*
 * Carries a single code string in a form or JSON body.
 */
package com.zenmetor.managed.dto;

public class CodeDto implements Form {

  public CodeDto() {
  }

  public String code;

}
