/*
 * Builds authentication settings from a policy: the bypass flag is copied and the three token
 * flags are folded into one OTP flag.
 */
package com.zenmetor.managed.api.payload;

import com.zenmetor.managed.f.PolicySettings;

public class PolicyAuthSettings {
    /**
     * These three flags are final and initialized to false, so they are false in every instance,
     * whatever the policy says.
     */
    public final boolean phoneCallEnabled = false;
    public final boolean hasToken = false;
    public final boolean hasPhone = false;

    public boolean bypassEnabled;
    public boolean otpEnabled;

    public static PolicyAuthSettings fromPolicyEntity(PolicySettings policySettings) {
        var instance = new PolicyAuthSettings();
        instance.bypassEnabled = policySettings.bypassCodeEnabled;
        // Example: with only emailOtpEnabled true, otpEnabled is true, and it is false only when
        // all three flags are false.
        instance.otpEnabled = policySettings.hardwareTokenEnabled || policySettings.emailOtpEnabled || policySettings.softwareTokenEnabled;

        return instance;
    }
}
