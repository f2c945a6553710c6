package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class Application extends ManagedEntity {

    public static final int API_KEY_LENGTH = 64;
    public static final int MAX_APPLICATIONS_COUNT = 10;

    @Enumerated(EnumType.STRING)
    public Application$Type type;

    public String name;
    public String apiKey;

    public Application() {
    }
    
    public Application(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
