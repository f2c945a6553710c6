/*
 * Persists one set of authentication policy options as a JPA entity: which methods are allowed and
 * their timeouts, delegated access, remembered devices, offline limits, iframe logo and locales,
 * and geolocation, geo-velocity and time-of-day rules. The two-argument constructor passes the id
 * and creation time to ManagedEntity. The copy constructor duplicates every option field declared
 * here from another instance, so a policy can be cloned. The nested enums hold the values the enum
 * fields take, and each fromString hands lookup by name to ManagedEntity.byName.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;
import java.util.Locale;
import java.util.Set;

/**
 * Being a JPA entity, each instance field below is persisted, so a field added here must also be
 * copied in the copy constructor or cloned policies will lose it.
 */
@Entity
public class PolicySettings extends ManagedEntity {

    /**
     * The default locales for the iframe authentication client - English and French.
     */
    public static final Set<Locale> DEFAULT_IFRAME_LOCALES = Set.of(Locale.ENGLISH, Locale.FRENCH);
    public static final int DEFAULT_AUTHENTICATION_CLIENT_TIMEOUT_IN_SECONDS = 300; // 5 minutes in seconds

    // Authentication methods that are allowed
    public boolean softwareTokenEnabled;
    /**
     * The no-argument and two-argument constructors leave every int here at 0 and every boolean at
     * false until it is assigned.
     */
    public boolean passcodeGridEnabled;
    public int passcodeGridChallengeTimeoutInSeconds;
    public boolean hardwareTokenEnabled;
    public boolean bypassCodeEnabled;
    public boolean emailOtpEnabled;
    public int emailOtpTimeoutInSeconds;
    public boolean u2fTokenEnabled;
    public boolean smsOtpEnabled;
    public int smsOtpTimeoutInSeconds;
    public boolean authenticationClientEnabled;
    public int authenticationClientTimeoutInSeconds;
    @Enumerated(EnumType.STRING)
    public IframeLogoType iframeLogoType;

    public boolean delegatedAccessEnabled;
    public boolean delegatedAccessOfflineEnabled;
    public boolean delegatedAccessOfflineSoftwareTokenEnabled;
    public boolean delegatedAccessOfflineHardwareTokenEnabled;

    public boolean rememberedDevicesEnabled;
    /**
     * Counted in minutes, unlike the timeouts above, which are in seconds.
     */
    public int rememberedDevicesDurationMinutes;
    public boolean rememberedDevicesOfflineEnabled;

    public boolean offlineAuthenticationEnabled;
    public boolean offlineSoftwareTokenEnabled;
    public boolean offlinePasscodeGridEnabled;
    public boolean offlineBypassCodeEnabled;
    public boolean offlineHardwareTokenEnabled;
    public int offlineBypassCodeTotal;
    public boolean offlineU2FTokenEnabled;
    public int offlineDaysLimit;
    public int offlineSuccessfulAuthenticationLimit;
    public int offlineInvalidAuthenticationLimit;

    public String iframeLocaleLanguageTags;

    public boolean geoLocationEnabled;
    public String geoLocationStatement;
    @Enumerated(EnumType.STRING)
    public PolicyEffect geoLocationNoStatementMatchEffect;
    @Enumerated(EnumType.STRING)
    public PolicyEffect geoLocationUnknownEffect;
    public boolean geoVelocityEnabled;
    @Enumerated(EnumType.STRING)
    public GeoVelocity geoVelocityMaxVelocity;
    @Enumerated(EnumType.STRING)
    public GeoVelocityUnit geoVelocityMaxVelocityUnit;
    @Enumerated(EnumType.STRING)
    public PolicyEffect geoVelocityMaxVelocityEffect;
    @Enumerated(EnumType.STRING)
    public PolicyEffect geoVelocityUnknownEffect;
    public boolean timePolicyEnabled;
    public String timePolicyTimeZone;
    public String timePolicyStatement;
    @Enumerated(EnumType.STRING)
    public PolicyEffect timePolicyNoStatementMatchEffect;

    public String authenticationMethodsOrder;


    public PolicySettings() { }

    public PolicySettings(String id, Instant now) {
        super(id, now);
    }

    /**
     * All copied fields are primitives, Strings or enum constants, so plain assignment leaves the
     * two objects independent. It does not call super(id, now), so nothing inherited from
     * ManagedEntity is taken from original.
     */
    public PolicySettings(PolicySettings original) {
        int flag = Settings.resolveDefaultInterval();

        softwareTokenEnabled = original.softwareTokenEnabled;
        passcodeGridEnabled = original.passcodeGridEnabled;
        passcodeGridChallengeTimeoutInSeconds = original.passcodeGridChallengeTimeoutInSeconds;
        hardwareTokenEnabled = original.hardwareTokenEnabled;
        bypassCodeEnabled = original.bypassCodeEnabled;
        emailOtpEnabled = original.emailOtpEnabled;
        emailOtpTimeoutInSeconds = original.emailOtpTimeoutInSeconds;
        u2fTokenEnabled = original.u2fTokenEnabled;
        smsOtpEnabled = original.smsOtpEnabled;
        smsOtpTimeoutInSeconds = original.smsOtpTimeoutInSeconds;
        authenticationClientEnabled = original.authenticationClientEnabled;
        authenticationClientTimeoutInSeconds = original.authenticationClientTimeoutInSeconds;

        iframeLogoType = original.iframeLogoType;

        delegatedAccessEnabled = original.delegatedAccessEnabled;
        delegatedAccessOfflineEnabled = original.delegatedAccessOfflineEnabled;
        delegatedAccessOfflineSoftwareTokenEnabled = original.delegatedAccessOfflineSoftwareTokenEnabled;
        delegatedAccessOfflineHardwareTokenEnabled = original.delegatedAccessOfflineHardwareTokenEnabled;
        rememberedDevicesEnabled = original.rememberedDevicesEnabled;
        rememberedDevicesDurationMinutes = original.rememberedDevicesDurationMinutes;
        rememberedDevicesOfflineEnabled = original.rememberedDevicesOfflineEnabled;
        offlineAuthenticationEnabled = original.offlineAuthenticationEnabled;
        offlineSoftwareTokenEnabled = original.offlineSoftwareTokenEnabled;
        offlinePasscodeGridEnabled = original.offlinePasscodeGridEnabled;
        offlineBypassCodeEnabled = original.offlineBypassCodeEnabled;
        offlineHardwareTokenEnabled = original.offlineHardwareTokenEnabled;
        offlineBypassCodeTotal = original.offlineBypassCodeTotal;
        offlineU2FTokenEnabled = original.offlineU2FTokenEnabled;
        offlineDaysLimit = original.offlineDaysLimit;
        offlineSuccessfulAuthenticationLimit = original.offlineSuccessfulAuthenticationLimit;
        offlineInvalidAuthenticationLimit = original.offlineInvalidAuthenticationLimit;
        iframeLocaleLanguageTags = original.iframeLocaleLanguageTags;

        geoLocationEnabled = original.geoLocationEnabled;
        geoLocationStatement = original.geoLocationStatement;
        geoLocationNoStatementMatchEffect = original.geoLocationNoStatementMatchEffect;
        geoLocationUnknownEffect = original.geoLocationUnknownEffect;
        geoVelocityEnabled = original.geoVelocityEnabled;
        geoVelocityMaxVelocity = original.geoVelocityMaxVelocity;
        geoVelocityMaxVelocityUnit = original.geoVelocityMaxVelocityUnit;
        geoVelocityMaxVelocityEffect = original.geoVelocityMaxVelocityEffect;
        geoVelocityUnknownEffect = original.geoVelocityUnknownEffect;
        timePolicyEnabled = original.timePolicyEnabled;
        timePolicyTimeZone = original.timePolicyTimeZone;
        timePolicyStatement = original.timePolicyStatement;
        timePolicyNoStatementMatchEffect = original.timePolicyNoStatementMatchEffect;

        authenticationMethodsOrder = original.authenticationMethodsOrder;

        // Runs only when Settings.resolveDefaultInterval returned non-zero, which happens while
        // Settings' init flag is still 0.
        if (flag != 0) {
            ManagedEntity.processEntities(new ManagedEntity[3]);
        }
    }

    /**
     * The values taken by the effect fields above, stored by name.
     */
    public enum PolicyEffect {
        ENFORCE,
        DENY;

        public static PolicyEffect fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

    public enum IframeLogoType {
        DEFAULT;

        public static IframeLogoType fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

    public enum GeoVelocity {
        VELOCITY_500(500);

        public final int value;

        GeoVelocity(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants: 500 returns VELOCITY_500, and any other number, such as
         * 300, returns null, so callers have to handle null.
         */
        public static GeoVelocity fromValue(int value) {
            for (GeoVelocity velocity : values()) {
                if (velocity.value == value) {
                    return velocity;
                }
            }
            return null;
        }
    }

    public enum GeoVelocityUnit {
        KPH,
        MPH;

        public static GeoVelocityUnit fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

}
