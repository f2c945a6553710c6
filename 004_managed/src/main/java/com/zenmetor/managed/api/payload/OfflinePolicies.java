/*
 * Holds the offline-authentication policy flags and limits sent to clients, copied from
 * PolicySettings by the transaction builder in this package. Three static helpers derive the
 * delegated-access flags by chaining PolicySettings booleans. The generic check needs offline
 * authentication, delegated access and delegated offline access, and the software and hardware
 * variants start from that result and also need their delegated, offline and base token flags.
 * Each chained step applies only while AuthenticationRequest2's shared value is non-null, and when
 * it is null every helper returns just the offline-authentication flag.
 */
package com.zenmetor.managed.api.payload;

import com.zenmetor.managed.f.PolicySettings;

/**
 * Offline policies taken from {@link PolicySettings}.
 */
public class OfflinePolicies {
    public boolean enabled;
    /**
     * Final and fixed at false, so every instance reports QR scanning as off.
     */
    public final boolean qrScanEnabled = false;
    public boolean bypassCodeEnabled;
    public boolean softwareTokenEnabled;
    public boolean passcodeGridEnabled;
    public boolean hardwareTokenEnabled;
    public boolean u2fEnabled;
    public long daysLimit;
    public long successfulAuthenticationLimit;
    public long invalidAuthenticationLimit;
    public boolean rememberedDevicesOfflineEnabled;
    public long rememberedDevicesDurationMinutes;
    /**
     * Boxed, so these stay null unless the builder fills them, which it does with the shared value
     * set only when delegated accounts were given.
     */
    public Boolean delegatedAccessEnabled;
    public Boolean delegatedAccessSoftwareTokenEnabled;
    public Boolean delegatedAccessHardwareTokenEnabled;

    OfflinePolicies() {
    }
    
    /**
     * Each step ANDs in one more flag. For example, offline on, delegated access on and delegated
     * offline off yields false.
     */
    public static boolean isDelegatedAccessEnabled(PolicySettings policySettings) {
        // the full checks only apply while the shared value is set
        String sharedString = AuthenticationRequest2.getSharedValue();
        boolean delegatedAccessEnabled = policySettings.offlineAuthenticationEnabled;
        // Once the result is false, the else branches keep it false without reading the later
        // flags.
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.delegatedAccessEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.delegatedAccessOfflineEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        return delegatedAccessEnabled;
    }
    
    public static boolean isDelegatedAccessSoftwareTokenEnabled(PolicySettings policySettings) {
        String sharedString = AuthenticationRequest2.getSharedValue();
        // Starts from the generic result, so software-token delegation also requires offline and
        // delegated access to be on.
        boolean delegatedAccessEnabled = OfflinePolicies.isDelegatedAccessEnabled(policySettings);
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.delegatedAccessOfflineSoftwareTokenEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.offlineSoftwareTokenEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.softwareTokenEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        return delegatedAccessEnabled;
    }
    
    public static boolean isDelegatedAccessHardwareTokenEnabled(PolicySettings policySettings) {
        String sharedString = AuthenticationRequest2.getSharedValue();
        // The same three-step chain as the software variant, using the hardware-token flags.
        boolean delegatedAccessEnabled = OfflinePolicies.isDelegatedAccessEnabled(policySettings);
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.delegatedAccessOfflineHardwareTokenEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.offlineHardwareTokenEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        if (sharedString != null) {
            if (delegatedAccessEnabled) {
                delegatedAccessEnabled = policySettings.hardwareTokenEnabled;
            } else {
                delegatedAccessEnabled = false;
            }
        }
        return delegatedAccessEnabled;
    }
}
