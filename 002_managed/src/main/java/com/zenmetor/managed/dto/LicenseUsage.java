/*
 * Snapshot form of current usage counts alongside their limits. It also holds the current time and
 * licence expiry as formatted timestamps, and flags for the email, SMTP and client enrollment
 * features. Nothing is computed here.
 */
package com.zenmetor.managed.dto;

public class LicenseUsage implements Form {

    public FormattedTimestamp tsNow;
    public FormattedTimestamp tsLicenseExpiration;
    public long applicationsCount;
    public long policiesCount;
    public long userGroupsCount;
    public long usersCount;
    public long hardwareTokensCount;
    public long bypassCodesCount;
    public long u2fTokensCount;
    public long passcodeGridsCount;
    public long phonesCount;
    public int applicationLimit;
    public int policyLimit;
    public long userGroupLimit;
    public int usersLimit;
    public int hardwareTokensLimit;
    public boolean enrollmentPortalEmailEnabled;
    public boolean smtpEnabled;
    public boolean isAuthenticationClientEnrollmentFeatureEnabled;
}
