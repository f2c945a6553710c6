/*
 * Jackson-serialized page of user summaries, carrying the filtered total, page count, current page
 * and search keywords under fixed JSON names.
 */
package com.zenmetor.managed.api.users;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record UserPage(
        @JsonProperty("users") List<UserSummary> users,
        @JsonProperty("filteredCount") long filteredCount,
        @JsonProperty("pageCount") long pageCount,
        @JsonProperty("currentPage") int currentPage,
        @JsonProperty("keywords") String keywords) {
}
