/*
 * Turns a policy's settings into a serializable view. Booleans and numbers are copied as they are,
 * enum-like values become strings, and the comma-separated locale tags become a set. Both
 * fromEntity overloads build through fromPolicySettings: the Policy overload then copies id, name
 * and description. The OrganizationPolicy overload leaves id null and takes name and description
 * from entries of STRINGS, which the static block fills once when the class loads.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.OrganizationPolicy;
import com.zenmetor.managed.f.Policy;
import com.zenmetor.managed.f.PolicySettings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolicyView implements Form {

    public String id;

    public String name;

    public String description;

    public boolean softwareTokenEnabled;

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

    public String iframeLogoType;

    /**
     * Starts empty and is filled only by fromPolicySettings; the HashSet drops repeated tags and
     * keeps no order.
     */
    public Set<String> iframeLocaleLanguageTags = new HashSet<>();

    // Delegate Access
    public boolean rememberedDevicesEnabled;

    public boolean delegatedAccessEnabled;

    public boolean delegatedAccessOfflineEnabled;

    public boolean delegatedAccessOfflineSoftwareTokenEnabled;

    public boolean delegatedAccessOfflineHardwareTokenEnabled;

    public int rememberedDevicesDurationMinutes;

    public boolean rememberedDevicesOfflineEnabled;

    // Offline Access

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


    /**
     * Neither factory sets this or userGroupPolicies, so they stay null unless a caller fills
     * them.
     */
    public List<ApplicationPolicyDto> applicationPolicies;
    public List<UserGroupPolicyConfig> userGroupPolicies;

    // Geolocation
    public boolean geoLocationEnabled;
    public String geoLocationStatement;
    public String geoLocationNoStatementMatchEffect;
    public String geoLocationUnknownEffect;

    // Geovelocity
    public boolean geoVelocityEnabled;
    public int geoVelocityMaxVelocity;
    public String geoVelocityMaxVelocityUnit;
    public String geoVelocityMaxVelocityEffect;
    public String geoVelocityUnknownEffect;

    // Time-of-Day
    public boolean timePolicyEnabled;
    public String timePolicyTimeZone;
    public String timePolicyStatement;
    public String timePolicyNoStatementMatchEffect;

    public String authenticationMethodsOrder;

    /**
     * policy.policySettings must be non-null. The identity fields are copied after the settings,
     * so fromPolicySettings never overwrites them.
     */
    public static PolicyView fromEntity(Policy policy) {
        PolicyView policyView = fromPolicySettings(policy.policySettings);
        policyView.id = policy.id;
        policyView.name = policy.name;
        policyView.description = policy.description;
        return policyView;
    }

    /**
     * Nothing is copied into id here, so it stays null. name comes from index 1 and description
     * from index 0 of the table built at class load.
     */
    public static PolicyView fromEntity(OrganizationPolicy policy) {
        PolicyView policyView = fromPolicySettings(policy.policySettings);
        policyView.name = STRINGS[1];
        policyView.description = STRINGS[0];
        return policyView;
    }

    /**
     * Each factory starts here. settings, and its iframeLogoType, iframeLocaleLanguageTags and
     * geoVelocityMaxVelocity, must be non-null or a NullPointerException follows. The locale tags
     * are split on commas with no trimming, so "en, fr, en" gives "en", " fr" and " en" as
     * separate tags. Effect and unit values go through String.valueOf, so a null one becomes the
     * text "null" instead of throwing.
     */
    private static PolicyView fromPolicySettings(PolicySettings settings) {
        PolicyView policyView = new PolicyView();
        policyView.softwareTokenEnabled = settings.softwareTokenEnabled;
        policyView.passcodeGridEnabled = settings.passcodeGridEnabled;
        policyView.passcodeGridChallengeTimeoutInSeconds = settings.passcodeGridChallengeTimeoutInSeconds;
        policyView.hardwareTokenEnabled = settings.hardwareTokenEnabled;
        policyView.bypassCodeEnabled = settings.bypassCodeEnabled;
        policyView.emailOtpEnabled = settings.emailOtpEnabled;
        policyView.emailOtpTimeoutInSeconds = settings.emailOtpTimeoutInSeconds;
        policyView.u2fTokenEnabled = settings.u2fTokenEnabled;
        policyView.smsOtpEnabled = settings.smsOtpEnabled;
        policyView.smsOtpTimeoutInSeconds = settings.smsOtpTimeoutInSeconds;
        policyView.authenticationClientEnabled = settings.authenticationClientEnabled;
        policyView.authenticationClientTimeoutInSeconds = settings.authenticationClientTimeoutInSeconds;
        // name() returns the constant's declared name, unlike the String.valueOf calls below,
        // which use toString and tolerate null.
        policyView.iframeLogoType = settings.iframeLogoType.name();

        // Remembered Devices
        policyView.delegatedAccessEnabled = settings.delegatedAccessEnabled;
        policyView.delegatedAccessOfflineEnabled = settings.delegatedAccessOfflineEnabled;
        policyView.delegatedAccessOfflineSoftwareTokenEnabled = settings.delegatedAccessOfflineSoftwareTokenEnabled;
        policyView.delegatedAccessOfflineHardwareTokenEnabled = settings.delegatedAccessOfflineHardwareTokenEnabled;
        policyView.rememberedDevicesEnabled = settings.rememberedDevicesEnabled;
        policyView.rememberedDevicesDurationMinutes = settings.rememberedDevicesDurationMinutes;
        policyView.rememberedDevicesOfflineEnabled = settings.rememberedDevicesOfflineEnabled;

        // Offline Access
        policyView.offlineAuthenticationEnabled = settings.offlineAuthenticationEnabled;
        policyView.offlineSoftwareTokenEnabled = settings.offlineSoftwareTokenEnabled;
        policyView.offlinePasscodeGridEnabled = settings.offlinePasscodeGridEnabled;
        policyView.offlineBypassCodeEnabled = settings.offlineBypassCodeEnabled;
        policyView.offlineBypassCodeTotal = settings.offlineBypassCodeTotal;
        policyView.offlineU2FTokenEnabled = settings.offlineU2FTokenEnabled;
        policyView.offlineHardwareTokenEnabled = settings.offlineHardwareTokenEnabled;

        policyView.offlineDaysLimit = settings.offlineDaysLimit;
        policyView.offlineSuccessfulAuthenticationLimit = settings.offlineSuccessfulAuthenticationLimit;
        policyView.offlineInvalidAuthenticationLimit = settings.offlineInvalidAuthenticationLimit;

        // Iframe Locale Language Tags
        java.util.Collections.addAll(policyView.iframeLocaleLanguageTags, settings.iframeLocaleLanguageTags.split(","));

        // Geolocation
        policyView.geoLocationEnabled = settings.geoLocationEnabled;
        policyView.geoLocationStatement = settings.geoLocationStatement;
        policyView.geoLocationNoStatementMatchEffect = String.valueOf(settings.geoLocationNoStatementMatchEffect);
        policyView.geoLocationUnknownEffect = String.valueOf(settings.geoLocationUnknownEffect);

        // Geovelocity
        policyView.geoVelocityEnabled = settings.geoVelocityEnabled;
        // Copies the inner value field, so the view holds a plain int rather than the settings
        // object.
        policyView.geoVelocityMaxVelocity = settings.geoVelocityMaxVelocity.value;
        policyView.geoVelocityMaxVelocityUnit = String.valueOf(settings.geoVelocityMaxVelocityUnit);
        policyView.geoVelocityMaxVelocityEffect = String.valueOf(settings.geoVelocityMaxVelocityEffect);
        policyView.geoVelocityUnknownEffect = String.valueOf(settings.geoVelocityUnknownEffect);

        // Time-of-Day
        policyView.timePolicyEnabled = settings.timePolicyEnabled;
        policyView.timePolicyTimeZone = settings.timePolicyTimeZone;
        policyView.timePolicyStatement = settings.timePolicyStatement;
        policyView.timePolicyNoStatementMatchEffect = String.valueOf(settings.timePolicyNoStatementMatchEffect);

        policyView.authenticationMethodsOrder = settings.authenticationMethodsOrder;
        return policyView;
    }

    /**
     * Assigned exactly once, at the end of the static block, after every entry has been built.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table once at class load:
    // length-prefixed chunks, each char XOR-ed with a position-dependent key.
    static {
        // Room for two entries, matching indexes 0 and 1 read by the OrganizationPolicy factory.
        String[] strings = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk length is the char code of '4', which is 52; each later length is read
        // from the single char that follows the previous chunk.
        int chunkLength = '4';
        int offset = -1;
        while (true) {
            // Steps past the length char before each chunk is cut; on the first pass it only moves
            // offset from -1 to 0.
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key repeats every 7 positions within a chunk and restarts at position 0 for
                // each new chunk.
                switch (index % 7) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 24;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 79;
                        break;
                    case 4:
                        key = 84;
                        break;
                    case 5:
                        key = 39;
                        break;
                    default:
                        key = 87;
                        break;
                }
                // XOR is its own inverse, so applying the same key mask again would restore the
                // stored chars.
                chars[index] = (char) (chars[index] ^ (75 ^ key));
                index++;
            } while (index < chars.length);
            // intern() returns the pooled canonical instance of the built text.
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            // Once offset reaches the end, no length char remains and the loop ends with the
            // entries built so far.
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
            } else {
                break;
            }
        }
        STRINGS = strings;
    }

}
