/*
 * Persists U2F token configuration: an enabled flag, an origins string and an rpid.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;

@Entity
public class U2FTokenSettings extends ManagedEntity {

    public static final String DELIMITER_ORIGINS = ";";

    public boolean isEnabled;
    public String origins;
    public String rpid;

}
