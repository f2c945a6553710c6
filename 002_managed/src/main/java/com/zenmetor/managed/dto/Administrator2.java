/*
 * Describes one administrator for JSON. It is built through the constructor and then completed
 * with the chainable withTimestamp and withLocked setters, which change this instance and return
 * it.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.TimeZone;

public class Administrator2 implements Form {

    public String id;
    public String username;
    public String role;
    public boolean locked;

    @JsonInclude
    @JsonProperty("tsLastLogin")
    public FormattedTimestamp tsLastLogin;

    /**
     * Jackson can build from this annotated constructor. locked and tsLastLogin stay at false and
     * null until set.
     */
    public Administrator2(@JsonProperty("id") String id, @JsonProperty("username") String username, @JsonProperty("role") String role) {
        this.id = id;
        this.username = username;
        this.role = role;
    }

    /**
     * The Long is unboxed, so it must not be null.
     */
    public Administrator2 withTimestamp(final Long timestampInEpochMilli, final Instant now, final TimeZone userTimeZone) {
        this.tsLastLogin = FormattedTimestamp.newInstance(Instant.ofEpochMilli(timestampInEpochMilli), now, userTimeZone);
        return this;
    }

    public Administrator2 withLocked(final boolean locked) {
        this.locked = locked;
        return this;
    }
}
