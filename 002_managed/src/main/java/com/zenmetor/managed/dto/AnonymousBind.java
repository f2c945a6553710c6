/*
 * Field-less bind choice, matched to the JSON type name ANONYMOUS by BindMethod.
 */
package com.zenmetor.managed.dto;

public class AnonymousBind extends BindMethod {

  public AnonymousBind() {
  }
}
