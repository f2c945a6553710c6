package com.zenmetor.managed.api.users;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.dto.ManagedAccountView;

import java.util.List;

/**
 * Wrapper containing paginated account records.
 */
public record AccountPage(
        @JsonProperty(value = "accounts") List<ManagedAccountView> accounts,
        @JsonProperty(value = "allAccountsCount") long allAccountsCount,
        @JsonProperty(value = "allUsersCount") long allUsersCount,
        @JsonProperty(value = "filteredCount") long filteredCount,
        @JsonProperty(value = "pageCount") long pageCount,
        @JsonProperty(value = "currentPage") int currentPage,
        @JsonProperty(value = "keywords") String keywords) {
}
