/*
 * Lists file names as strings in a form or JSON body.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class FileList implements Form {

  public FileList() {
  }

  public List<String> files;

}
