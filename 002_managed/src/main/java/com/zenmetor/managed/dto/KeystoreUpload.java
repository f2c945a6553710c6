/*
 * Keystore upload with password and alias, with nulls written out.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class KeystoreUpload implements Form {

  public String certificates;
  public String key;
  /**
   * A single JSON string is accepted here and read as a one-item list.
   */
  @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
  public List<String> keystore;
  public String password;
  public String alias;

}
