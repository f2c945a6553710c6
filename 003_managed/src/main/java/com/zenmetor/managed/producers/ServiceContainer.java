/*
 * Immutable bundle of the application's services and its EntityManagerFactory, given to the
 * producer classes through their static setters. Its canonical constructor stores every component.
 * If a class-wide ready flag is set, it also installs a new two-slot ManagedEntity array. The flag
 * is changed only through the static accessors at the bottom.
 */
package com.zenmetor.managed.producers;

import com.zenmetor.managed.audit.ApprovalService;
import com.zenmetor.managed.audit.Auditor;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.ConnectionFactory;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.SettingsCallback;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TaskQueue;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.ManagedEntity;

import jakarta.persistence.EntityManagerFactory;

public record ServiceContainer(
        Auditor auditor,
        ApprovalService approvalService,
        EntityManagerFactory entityManagerFactory,
        SmtpSessionFactory smtpSessionFactory,
        EntityLookup entityLookup,
        ConnectionFactory connectionFactory,
        StateCodec stateCodec,
        SettingsCallback settingsCallback,
        ConfigSource configSource,
        BytesHandler bytesHandler,
        KeyPairData keyPairData,
        Authenticator2 authenticator,
        TaskQueue taskQueue,
        TimeSource timeSource
) {

    /**
     * This starts false. Because isNotReady() is then true, the static block's condition is false
     * and the flag stays false, so the array step needs an explicit setReady(true) before
     * construction.
     */
    private static boolean ready;
    static { if(!isNotReady()) setReady(true); }

    /**
     * This is an explicit canonical constructor, and a record needs every component field assigned
     * exactly once here. A new component therefore needs both a parameter and an assignment.
     */
    public ServiceContainer(
            Auditor auditor,
            ApprovalService approvalService,
            EntityManagerFactory entityManagerFactory,
            SmtpSessionFactory smtpSessionFactory,
            EntityLookup entityLookup,
            ConnectionFactory connectionFactory,
            StateCodec stateCodec,
            SettingsCallback settingsCallback,
            ConfigSource configSource,
            BytesHandler bytesHandler,
            KeyPairData keyPairData,
            Authenticator2 authenticator,
            TaskQueue taskQueue,
            TimeSource timeSource
    ) {
        this.auditor = auditor;
        // The flag is read once into a local, so its value at this point decides the ManagedEntity
        // step even if it changes while the remaining fields are assigned.
        boolean wasReady = isReady();
        this.approvalService = approvalService;
        this.entityManagerFactory = entityManagerFactory;
        this.smtpSessionFactory = smtpSessionFactory;
        this.entityLookup = entityLookup;
        this.connectionFactory = connectionFactory;
        this.stateCodec = stateCodec;
        this.settingsCallback = settingsCallback;
        this.configSource = configSource;
        this.bytesHandler = bytesHandler;
        this.keyPairData = keyPairData;
        this.authenticator = authenticator;
        this.taskQueue = taskQueue;
        this.timeSource = timeSource;
        // Both slots of the new array are null, and each construction made while the flag is true
        // passes a fresh array.
        if(wasReady) ManagedEntity.setEntities(new ManagedEntity[2]);
    }

    public static void setReady(boolean ready) {
        ServiceContainer.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isNotReady() { return !isReady(); }
}
