/*
 * Carries the admin-settings flag and the administrator list as one JSON form.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AdministratorsSettings implements Form {

    @JsonProperty
    public boolean enabled;
    @JsonProperty
    public List<Administrator2> administrators;

    /**
     * enabled is a primitive, so under Jackson's default settings an absent "enabled" key reads as
     * false.
     */
    @JsonCreator
    public AdministratorsSettings(@JsonProperty("enabled") boolean enabled,
                                  @JsonProperty("administrators") List<Administrator2> administrators) {
        this.enabled = enabled;
        this.administrators = administrators;
    }
}
