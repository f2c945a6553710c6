/*
 * Mapped superclass for every entity here. It supplies a string id, a creation time in epoch
 * milliseconds, and id-based equality and hashing. It also has the shared byName lookup that the
 * nested enums' fromString methods call.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;
import java.util.Objects;

@MappedSuperclass
public class ManagedEntity {

    @Id
    public String id;
    public long tsCreated;

    private static ManagedEntity[] entities;

    public ManagedEntity() {
    }

    /**
     * Both arguments must be non-null. The instant is reduced to milliseconds, so any finer
     * precision is lost.
     */
    public ManagedEntity(String id, Instant tsCreated) {
        this.id = Objects.requireNonNull(id);
        this.tsCreated = Objects.requireNonNull(tsCreated).toEpochMilli();
    }

    public Instant getCreatedInstant() {
        return Instant.ofEpochMilli(tsCreated);
    }

    /**
     * An entity whose id is null is equal to no object. Otherwise, two objects are equal only if
     * their runtime classes are the same and their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (id == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof ManagedEntity) || !getClass().equals(o.getClass())) {
            return false;
        }
        return id.equals(((ManagedEntity) o).id);
    }

    /**
     * Falls back to identity hashing while the id is null. This keeps it consistent with equals,
     * which never matches an entity without an id.
     */
    @Override
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        }
        return id.hashCode();
    }
    
    static {
        if (getEntities() == null) {
            setEntities(new ManagedEntity[4]);
        }
    }

    public static void setEntities(ManagedEntity[] entities) {
        ManagedEntity.entities = entities;
    }

    public static void processEntities(ManagedEntity[] entities) {
        setEntities(entities);
    }

    /**
     * The constant whose name() equals the given name, or null when the name is null or unknown: the fromString
     * of the nested enums.
     */
    static <E extends Enum<E>> E byName(E[] values, String name) {
        for (E value : values) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }

    public static ManagedEntity[] getEntities() {
        return entities;
    }

}
