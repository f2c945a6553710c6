/*
 * A user's enrollment record holding organization branding, locale choices, one flag per enrolled
 * factor and two flags for feature settings; unset booleans are false.
 */
package com.zenmetor.managed.api.payload;

import java.util.List;

public class UserEnrollment implements AuthenticationPayload {
    public String id;
    public String code;
    public String organizationName;
    public String organizationLogo;
    public String locale;
    public List<String> supportedLocales;
    /**
     * These four flags default to false, so a missing JSON property reads as not enrolled.
     */
    public boolean hasEnrolledPasscodeGrid;
    public boolean hasEnrolledSoftwareToken;
    public boolean hasEnrolledU2FToken;
    public boolean hasEnrolledAuthenticationClient;
    public boolean firstFactorAuthenticationEnabled;
    public boolean isAuthenticationClientEnrollmentFeatureEnabled;
}
