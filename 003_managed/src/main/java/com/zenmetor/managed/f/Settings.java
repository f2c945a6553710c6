package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class Settings extends ManagedEntity {

    public String timeZone;
    public boolean syslogEnabled;
    @Enumerated(EnumType.STRING)
    public LogRetentionPolicy logRetentionPolicy;
    public String syslogHost;
    public Integer syslogPort;
    @Enumerated(EnumType.STRING)
    public SyslogTransport syslogTransport;
    @Enumerated(EnumType.STRING)
    public SyslogFacility syslogFacility;
    public Boolean smtpEnabled;
    public String smtpHost;
    public Integer smtpPort;
    public String smtpUsername;
    public String smtpPassword;
    @Enumerated(EnumType.STRING)
    public SmtpTransport smtpTransport;
    public Boolean smtpUseSystemCertificates;
    public String smtpCertificates;
    public String smtpFromAddress;
    public String smtpReplyToAddress;
    public String userLanguageTag;
    public boolean usernameNormalizationEnabled;
    public Integer tokenDriftTolerance;
    public Integer hotpLookAheadWindow;
    public Integer hotpResyncWindow;

    public int maxFailedLoginAttempts;
    public int failedLoginAttemptsTimeoutMinutes;

    static {
        if (resolveDefaultInterval() != 0) {
            setInitFlag(118);
        }
    }

    private static int initFlag;

    public static void setInitFlag(int init) { initFlag = init; }

    public static int getInitFlag() { return initFlag; }

    public static int resolveDefaultInterval() {
        return (getInitFlag() == 0) ? 30 : 0;
    }

    public Settings() { }

    public Settings(String id, Instant now) {
        super(id, now);
    }

}
