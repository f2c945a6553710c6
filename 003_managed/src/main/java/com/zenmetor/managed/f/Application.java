/*
 * Persists an application with a type, a name and an API key. It also declares the key length and
 * an application count cap for callers to apply. The nested Type enum carries the display name,
 * icon resource and documentation link for each kind.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class Application extends ManagedEntity {

    public static final int API_KEY_LENGTH = 64;
    /**
     * Neither constant is checked in this class; they serve as limits for the code that creates
     * applications and keys.
     */
    public static final int MAX_APPLICATIONS_COUNT = 10;

    @Enumerated(EnumType.STRING)
    public Type type;

    public String name;
    public String apiKey;

    public Application() {
    }
    
    public Application(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    /**
     * GENERIC is the only constant, and its documentation link is an empty string.
     */
    public enum Type {
        GENERIC(true, "Generic", "generic.svg", "");

        public final boolean isGeneric;
        public final String displayName;
        public final String iconResourceName;
        public final String documentationUrl;

        Type(boolean isGeneric, String displayName, String iconResourceName, String documentationUrl) {
            this.isGeneric = isGeneric;
            this.displayName = displayName;
            this.iconResourceName = iconResourceName;
            this.documentationUrl = documentationUrl;
        }

        /**
         * Returns null for a null or unrecognised name, through ManagedEntity.byName.
         */
        public static Type fromName(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

}
