/*
 * Persists global system settings as a JPA entity: time zone, log retention, syslog and SMTP
 * delivery, user language, username normalization, token drift and HOTP windows, and failed-login
 * lockout limits. It also owns a static init flag that its static block sets when the class loads.
 * PolicySettings reads the flag through resolveDefaultInterval and User reads it through
 * getInitFlag.
 */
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
    /**
     * The boxed Integer and Boolean fields here can hold null, unlike the primitive int and
     * boolean ones, which default to 0 and false.
     */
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
        // Static initializers run in source order, and initFlag has no initializer, so the value
        // set here is kept. On loading, initFlag is 0, resolveDefaultInterval returns 30, and the
        // flag becomes 118.
        if (resolveDefaultInterval() != 0) {
            setInitFlag(118);
        }
    }

    private static int initFlag;

    public static void setInitFlag(int init) { initFlag = init; }

    public static int getInitFlag() { return initFlag; }

    /**
     * Returns 30 while the flag is 0 and 0 otherwise. Once the static block has set 118, it
     * returns 0 unless setInitFlag(0) is called.
     */
    public static int resolveDefaultInterval() {
        return (getInitFlag() == 0) ? 30 : 0;
    }

    public Settings() { }

    public Settings(String id, Instant now) {
        super(id, now);
    }

    public enum LogRetentionPolicy {
        DAYS_1,
        DAYS_30,
        DAYS_60,
        DAYS_90,
        ENTRIES_1000,
        ENTRIES_5000,
        ENTRIES_10000,
        ENTRIES_50000,
        ENTRIES_100000
    }

    public enum SyslogTransport {
        UDP,
        TCP
    }

    // in the order of the syslog facility codes (RFC 5424): the code is the ordinal
    public enum SyslogFacility {
        KERN,
        USER,
        MAIL,
        DAEMON,
        AUTH,
        SYSLOG,
        LPR,
        NEWS,
        UUCP,
        CRON,
        AUTHPRIV,
        FTP,
        NTP,
        AUDIT,
        ALERT,
        CLOCK,
        LOCAL0,
        LOCAL1,
        LOCAL2,
        LOCAL3,
        LOCAL4,
        LOCAL5,
        LOCAL6,
        LOCAL7
    }

    public enum SmtpTransport {
        SMTP,
        SMTP_STARTTLS,
        SMTPS;

        public static SmtpTransport fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

}
