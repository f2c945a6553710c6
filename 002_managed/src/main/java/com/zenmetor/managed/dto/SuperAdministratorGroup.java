/*
 * Wraps the DN of the super-administrator group, written under the key "superAdministrator".
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SuperAdministratorGroup {

    /**
     * Written even when null.
     */
    @JsonInclude
    public String superAdministrator;

    @JsonCreator
    public SuperAdministratorGroup(@JsonProperty("superAdministrator") String superAdministratorDn) {
        this.superAdministrator = superAdministratorDn;
    }
}
