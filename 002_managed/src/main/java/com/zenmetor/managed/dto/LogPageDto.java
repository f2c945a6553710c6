/*
 * One page of user log rows with filter state and the server's current time; keywords, actions and
 * applications are serialized even when null, and the time zone is written as a property.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.TimeZone;

public class LogPageDto implements Form {
  public long filteredLogsCount;
  public long pageCount;
  public long currentPage;
  public long tsNow;

  @JsonInclude(JsonInclude.Include.ALWAYS)
  public String keywords;

  @JsonInclude(JsonInclude.Include.ALWAYS)
  public List<String> actions;
  public String from;
  public String to;

  @JsonProperty
  public TimeZone timeZone;

  @JsonInclude(JsonInclude.Include.ALWAYS)
  public List<String> applications;
  public List<LogEntryDto> logs;
}
