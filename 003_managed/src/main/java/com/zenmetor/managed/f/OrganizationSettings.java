/*
 * Holds the organization's name, logo and API key, plus the length constant for that key.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;

import java.time.Instant;

@Entity
public class OrganizationSettings extends ManagedEntity {

    /**
     * Has the same value as Application.API_KEY_LENGTH but is declared separately.
     */
    public static final int API_KEY_LENGTH = 64;

    public String name;
    public String logo;
    public String apiKey;

    public OrganizationSettings() {
    }
    
    public OrganizationSettings(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
