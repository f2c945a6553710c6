/*
 * Certificate details plus key text, with null fields still written into JSON.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateBundle implements Form {

  public List<CertificateInfo> certificates;
  public String key;

}
