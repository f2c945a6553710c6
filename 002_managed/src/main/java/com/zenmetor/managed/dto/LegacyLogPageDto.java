/*
 * One page of admin log entries with filter state; keywords and actions are serialized even when
 * null, so clients always see both keys.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class LegacyLogPageDto {
  public long filteredLogsCount;
  public long pageCount;
  public long currentPage;

  @JsonInclude(JsonInclude.Include.ALWAYS)
  public String keywords;

  @JsonInclude(JsonInclude.Include.ALWAYS)
  public List<String> actions;
  public String from;
  public String to;
  public List<AdminLogEntry> logs;
}
