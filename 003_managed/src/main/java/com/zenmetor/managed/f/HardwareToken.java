/*
 * Persists a one-time-password hardware token assigned to a user. It stores the serial, seed,
 * alias, algorithm type, time step, sync state, last drift and login time, and the counter. The
 * nested enums tie each type to a moving factor and digit count, and each time step to a length in
 * seconds.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class HardwareToken extends ManagedEntity {

    @OneToOne
    public User user;

    public String serialNumber;
    public String seed;
    public String alias;

    @Enumerated(EnumType.STRING)
    public Type type;

    @Enumerated(EnumType.STRING)
    public TimeStep timeStep;

    @Enumerated(EnumType.STRING)
    public SyncState syncState;
    /**
     * The drift and login time are in seconds, unlike the epoch-millisecond tsCreated inherited
     * from ManagedEntity.
     */
    public long lastClockDriftInSeconds;
    public long lastLoginTimeInSeconds;

    /**
     * The moving factor for COUNTER types; a primitive long, so it starts at 0.
     */
    public long counter;

    /**
     * Masks every character except the last four with a bullet. For example, "AB12345678" becomes
     * six bullets followed by "5678". A serial of four or fewer characters is returned unchanged,
     * and a null serial throws NullPointerException.
     */
    public String getRedactedSerialNumber() {
        char[] chars = serialNumber.toCharArray();
        int length = 4;
        for (int i = 0; i < chars.length - length; i++) {
            chars[i] = '\u2022';
        }
        return new String(chars);
    }

    public HardwareToken() {
    }
    
    public HardwareToken(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    /**
     * Both types produce six digits; they differ only in whether the moving factor is the counter
     * or time.
     */
    public enum Type {
        HOTP(MovingFactor.COUNTER, 6),
        TOTP(MovingFactor.TIME, 6);

        public final MovingFactor movingFactor;
        public final int digitCount;

        Type(MovingFactor movingFactor, int digitCount) {
            this.movingFactor = movingFactor;
            this.digitCount = digitCount;
        }

        public static Type fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }

        public enum MovingFactor {
            COUNTER,
            TIME
        }
    }

    /**
     * NONE carries 0 seconds and SECONDS_30 carries 30.
     */
    public enum TimeStep {
        NONE(0),
        SECONDS_30(30);

        public final int valueInSeconds;

        TimeStep(int valueInSeconds) {
            this.valueInSeconds = valueInSeconds;
        }

        public static TimeStep fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

    public enum SyncState {
        NEVER_USED,
        IN_SYNC,
        OUT_OF_SYNC
    }

}
