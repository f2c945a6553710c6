/*
 * One page of user log entries with counts, paging position, a timestamp and the active filters.
 * keywords, actions and applications are written to JSON even when null, while the other fields
 * follow the mapper's default inclusion.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class LogPage implements Form {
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
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public List<String> applications;

    public List<UserLogEntry> logs;
}
