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
    public HardwareToken$Type type;

    @Enumerated(EnumType.STRING)
    public HardwareToken$TimeStep timeStep;

    @Enumerated(EnumType.STRING)
    public HardwareToken$SyncState syncState;
    public long lastClockDriftInSeconds;
    public long lastLoginTimeInSeconds;

    public long counter;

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

}
