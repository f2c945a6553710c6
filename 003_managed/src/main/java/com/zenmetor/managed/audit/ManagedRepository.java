/*
 * Declares the persistence contract for the managed audit code: generic entity lifecycle calls,
 * then lookups, counts, paged listings and deletions for users, groups, applications, policies,
 * tokens, phones, OTPs, logs and settings. Several paged listings that take offset and limit have
 * a matching count method with the same filter arguments minus paging, so a page and its total can
 * be fetched with one set of filters. Four default methods route alternate names onto abstract
 * ones, so an implementation need not supply them.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Administrator;
import com.zenmetor.managed.f.AdministratorSettings;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.ApplicationPolicy;
import com.zenmetor.managed.f.AuthenticationClient;
import com.zenmetor.managed.f.BypassCode;
import com.zenmetor.managed.f.DelegatedAccess;
import com.zenmetor.managed.f.EmailOTP;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.LoginTCTransaction;
import com.zenmetor.managed.f.OAuthMFAAuthorizationCode;
import com.zenmetor.managed.f.OfflineBypassCode;
import com.zenmetor.managed.f.OrganizationPolicy;
import com.zenmetor.managed.f.OrganizationSettings;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.PasscodeGridChallenge;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.Policy;
import com.zenmetor.managed.f.RememberedDeviceSession;
import com.zenmetor.managed.f.Session;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.SmsOTP;
import com.zenmetor.managed.f.SoftwareToken;
import com.zenmetor.managed.f.U2FToken;
import com.zenmetor.managed.f.U2FTokenAssertionRequest;
import com.zenmetor.managed.f.U2FTokenRegistrationRequest;
import com.zenmetor.managed.f.U2FTokenSettings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserEnrollment;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.f.UserGroupPolicy;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.f.UserSelfEnrollment;

import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * No lookup here returns Optional, so what a find method gives back when nothing matches is left
 * to the implementation.
 */
public interface ManagedRepository {
    /**
     * The lifecycle calls take Object, so the compiler accepts any type; which classes can
     * actually be stored is not fixed by this interface.
     */
    void persist(Object entity);
    /**
     * Varargs: a call with no arguments passes an empty array.
     */
    void persistAll(Object... entities);
    void remove(Object entity);
    void refresh(Object entity);
    void detach(Object entity);
    void flush();

    Session findSessionById(String id);
    void deleteSession(String id);
    /**
     * Takes an Instant cutoff and returns void, whereas the log purges below take a primitive long
     * cutoff and return an int.
     */
    void purgeSessionsBefore(Instant cutoff);

    User findUserByUsername(String username);
    User findUserByEmail(String email);
    User findUserById(String id);
    /**
     * Resolves a name by email: findUser(x) calls findUserByEmail(x) and never findUserByUsername.
     * A caller passing a username therefore gets whatever the email lookup returns for it, and
     * overriding findUserByEmail changes this default too.
     */
    default User findUser(String name) { return findUserByEmail(name); }
    List<User> findAllUsers();
    long countUsers();
    /**
     * Ordering and paging arguments follow the three filters; countMatchingUsers and
     * findMatchingUsers take the same filters without them.
     */
    List<User> searchUsers(String query, Set<User.State> states, Set<UserGroup> extraGroups, String orderBy, String orderType, int offset, int limit);
    long countMatchingUsers(String query, Set<User.State> states, Set<UserGroup> extraGroups);
    /**
     * These take one UserGroup instead of a set of extra groups, giving a group-restricted form of
     * the same query and state filters.
     */
    long countUsersInGroup(String query, Set<User.State> states, UserGroup group);
    List<User> findMatchingUsers(String query, Set<User.State> states, Set<UserGroup> extraGroups);
    List<User> findUsersInGroup(String query, Set<User.State> states, UserGroup group);
    List<User> findUsersByGroup(UserGroup group);
    /**
     * Group listings come in three forms: all members, a raw page, and an ordered page that also
     * filters by query and states. countUsersByGroup takes no query, so it only sizes the first
     * two forms.
     */
    List<User> findUsersByGroupPage(UserGroup group, int offset, int limit);
    List<User> searchGroupUsers(UserGroup group, String query, Set<User.State> states, String orderBy, String orderType, int offset, int limit);
    long countUsersByGroup(UserGroup group);
    List<User> findUsersByPhone(Phone phone, String orderType, int offset, int limit);
    long countUsersByPhone(Phone phone, String orderType);

    DelegatedAccess findDelegatedAccessByUser(User user);
    List<DelegatedAccess> findDelegatedAccessesByUser(User user);
    List<DelegatedAccess> findDelegatedAccessesPage(String orderType, int offset, int limit);
    long countDelegatedAccesses(String orderType);
    long countUserGroupMembers(UserGroup userGroup);
    /**
     * Delegates to countUserGroupMembers and never to countReferences, so this count and
     * countReferencingEntities can differ depending on the implementation.
     */
    default long countBlockingReferences(UserGroup userGroup) { return countUserGroupMembers(userGroup); }
    List<User> findDelegatedUsers(User delegate, String orderType, int offset, int limit);
    long countDelegatedUsers(User delegate, String orderType);

    UserGroup findUserGroupById(String id);
    UserGroup findUserGroupByName(String name);
    List<UserGroup> findAllUserGroups();
    long countUserGroups();
    List<UserGroup> findUserGroupsForUser(String userId);
    long countUserGroupsForUser(String userId);
    List<UserGroup> findUserGroupsPage(int offset, int limit);
    List<User> findUsersInGroupPage(String groupId, int offset, int limit);
    long countMatchingUsersByName(String name);

    List<BypassCode> findBypassCodesByUser(String userId);
    BypassCode findBypassCodeById(String id);
    BypassCode findBypassCodeForUser(User user, String code);
    /**
     * Overloaded: with a user id it returns int, and with no argument it returns long.
     * countBypassCodesForUser(String) is a separate per-user count that returns long.
     */
    int countBypassCodes(String userId);
    void deleteBypassCode(String id);
    long countAllDelegatedAccesses();
    long countBypassCodes();
    List<BypassCode> findBypassCodesPage(String userId, int offset, int limit);
    long countBypassCodesForUser(String userId);

    List<Application> findAllApplications();
    long countApplications();
    long countApplicationsMatching(String orderType);
    Application findApplicationById(String id);
    Application findApplicationByName(String name);
    Application findApplicationByKey(String key);

    OrganizationPolicy getOrganizationPolicy();
    Policy findPolicyById(String policyId);
    Policy findPolicyByName(String orderType);
    List<Policy> findAllPolicies();
    List<ApplicationPolicy> findApplicationPoliciesByPolicy(Policy policy);
    List<UserGroupPolicy> findUserGroupPoliciesByPolicy(Policy policy);
    ApplicationPolicy findApplicationPolicyByApplication(Application application);
    List<UserGroupPolicy> findUserGroupPoliciesByApplication(Application application);
    List<UserGroupPolicy> findUserGroupPoliciesByGroup(UserGroup group);
    long countReferences(UserGroup group);
    /**
     * Delegates to countReferences; compare countBlockingReferences above, which routes to
     * countUserGroupMembers instead.
     */
    default long countReferencingEntities(UserGroup group) { return countReferences(group); }
    /**
     * Takes a set of groups plus one application, so policies for all of a user's groups can be
     * fetched in a single call.
     */
    List<UserGroupPolicy> findUserGroupPoliciesByGroups(Set<UserGroup> groups, Application application);
    UserGroupPolicy findUserGroupPolicyById(String id);
    UserGroupPolicy findUserGroupPolicyByApplication(Application application);
    UserGroupPolicy findUserGroupPolicy(Application application, Policy policy);
    long countPolicies();

    HardwareToken findHardwareTokenById(String id);
    HardwareToken findHardwareTokenBySerial(String serial);
    List<HardwareToken> findAllHardwareTokens();
    long countHardwareTokens();
    List<HardwareToken> findHardwareTokensPage(String orderType, int offset, int limit);
    long countHardwareTokensForUser(String userId);
    List<HardwareToken> findHardwareTokensByUser(String userId);
    HardwareToken findHardwareTokenByName(String name);
    /**
     * Returns users, not hardware tokens, although it sits among the token queries.
     */
    List<User> findUsersByNamePage(String name, int offset, int limit);
    long countHardwareTokensByName(String name);

    SoftwareToken findSoftwareTokenByUser(User user);
    SoftwareToken findSoftwareTokenById(String id);
    SoftwareToken findSoftwareTokenByUserId(String userId);

    Settings getSettings();

    /**
     * Log queries bound time with primitive long values and filter by action set and application
     * ids. The paged, unpaged and count forms share those five arguments in the same order.
     */
    List<UserLog> findUserLogsPage(long startTime, long endTime, String orderType,
            Set<UserLog.Action> majorMinorActions, Set<String> applicationIds,
            int offset, int limit);
    List<UserLog> findUserLogs(long startTime, long endTime, String orderType,
            Set<UserLog.Action> majorMinorActions, Set<String> applicationIds);
    List<UserLog> findUserLogsByPhone(Phone phone, int offset, int limit);
    long countUserLogs(long startTime, long endTime, String orderType,
            Set<UserLog.Action> majorMinorActions, Set<String> applicationIds);
    /**
     * deleteUserLogsBefore reports an int from a bulk delete, while deleteUserLog removes a single
     * entry by a long id.
     */
    int deleteUserLogsBefore(long cutoffTime);
    void deleteUserLog(long id);
    void setLogRetentionDays(int days);

    List<AdminLog> findAdminLogsPage(long startTime, long endTime, String orderType,
            Set<AdminLog.Action> majorMinorActions, int offset, int limit);
    List<AdminLog> findAdminLogs(long startTime, long endTime, String orderType,
            Set<AdminLog.Action> majorMinorActions);
    long countAdminLogs(long startTime, long endTime, String orderType,
            Set<AdminLog.Action> majorMinorActions);
    int deleteAdminLogsBefore(long cutoffTime);
    void deleteAdminLog(long id);
    void setAdminLogRetentionDays(int days);

    /**
     * Email OTPs are scoped to a user and application pair. Counting, lookup and deletion all
     * take both.
     */
    long countEmailOtpsSince(User user, Application application, Instant since);
    /**
     * Both OTP kinds take the current Instant from the caller, both in find and in expired
     * deletion, because the interface has no clock of its own.
     */
    EmailOTP findEmailOtp(User user, Application application, String code, Instant now);
    void deleteExpiredEmailOtps(Instant now);
    void deleteEmailOtps(User user, Application application);
    void revokeUserSessions(User user);
    void deleteApplication(Application application);
    OAuthMFAAuthorizationCode findAuthorizationCode(String code, Application application);
    /**
     * Returns an int for deleting by one authorization code and application, whereas
     * deleteExpiredOAuthCodes returns void.
     */
    int deleteOAuthCodes(String authorizationCode, Application application);
    void deleteExpiredOAuthCodes(Instant now);
    void deleteApplicationPolicies(Application application);
    void deleteExpiredTokens(Instant now);
    void deleteUserGroupPolicies(Application application);

    AdministratorSettings getAdministratorSettings();
    OrganizationSettings getOrganizationSettings();

    EnrollmentPortalSettings getEnrollmentPortalSettings();
    UserEnrollment findUserEnrollmentByUser(User user);
    UserEnrollment findUserEnrollmentById(String id);
    UserEnrollment findUserEnrollmentByCode(String code);
    UserEnrollment findUserEnrollmentByToken(String token);

    List<Administrator> findAllAdministrators();
    Administrator findAdministratorById(String id);
    Administrator findAdministratorByName(String name);

    LoginTCTransaction findLoginTransaction(String id);

    /**
     * Takes an Application entity, not an id string.
     */
    void revokeApplicationAccess(Application applicationId);
    /**
     * Offline bypass codes are scoped to a user and an application. This delete returns an int and
     * shares its three filter arguments with countOfflineBypassCodes and the paged lookup.
     */
    int deleteOfflineBypassCodes(User user, Application application, String orderType);
    List<OfflineBypassCode> findOfflineBypassCodesByUser(User user);
    List<OfflineBypassCode> findOfflineBypassCodesPage(User user, Application application, String orderType, int offset, int limit);
    long countOfflineBypassCodes(User user, Application application, String orderType);
    OfflineBypassCode findOfflineBypassCodeById(String id);

    PasscodeGrid findPasscodeGridByUser(User user);
    PasscodeGrid findPasscodeGridById(String id);
    PasscodeGrid findPasscodeGridByUserId(String userId);
    PasscodeGrid findPasscodeGridByToken(String token);
    /**
     * A challenge is keyed by user, application and grid together. Deletion leaves out the grid
     * and clears by user and application.
     */
    PasscodeGridChallenge findPasscodeGridChallenge(User user, Application application, PasscodeGrid grid);
    void deletePasscodeGridChallenges(User user, Application application);
    PasscodeGrid findPasscodeGridByCode(String token);
    List<PasscodeGrid> findPasscodeGridsPage(String orderType, int offset, int limit);
    List<PasscodeGrid> findPasscodeGridsByUser(String userId);
    List<PasscodeGrid> findAllPasscodeGrids();
    long countPasscodeGrids();
    long countPasscodeGridsByUser(String userId);

    RememberedDeviceSession findRememberedDeviceSession(String token);
    /**
     * Remembered device sessions are found by a token string but deleted by user and application,
     * with an int result.
     */
    int deleteRememberedDeviceSessions(User user, Application application);

    U2FToken findU2FTokenById(String id);
    U2FToken findU2FTokenByUser(String userId);
    /**
     * Delegates to findU2FTokenByUser, which already takes a user id string, so both names reach
     * the same lookup.
     */
    default U2FToken findU2FTokenByUserId(String userId) { return findU2FTokenByUser(userId); }
    U2FToken findU2FTokenByHandle(String handle);
    U2FToken findU2FTokenBySerial(String serialNumber);
    List<U2FToken> findAllU2FTokens();
    List<U2FToken> findU2FTokensPage(String orderType, int offset, int limit);
    List<U2FToken> findU2FTokensByUser(String userId);
    long countU2FTokens();
    long countU2FTokensByUser(String userId);
    U2FTokenRegistrationRequest findU2FRegistrationRequest(String token);
    void deleteU2FRegistrationRequests(User user);
    U2FTokenAssertionRequest findU2FAssertionRequest(String token);
    void deleteU2FAssertionRequests(User user);
    U2FTokenSettings getU2FTokenSettings();

    /**
     * Removes U2F tokens for a user passed as an entity, while the per-user U2F lookups above take
     * a user id string.
     */
    void deleteU2FTokens(User user);
    UserSelfEnrollment findUserSelfEnrollmentById(String id);
    UserSelfEnrollment findUserSelfEnrollmentByCode(String code);
    AuthenticationClient findAuthenticationClientById(String id);
    AuthenticationClient findAuthenticationClientByUser(User user);
    Phone findPhoneById(String id);
    Phone findPhoneByNumber(String number);
    Phone findUserPhone(User user, String phoneId);
    Phone findUserPhoneByNumber(User user, String number);
    Phone findPrimaryPhone(User user);
    long countPhones();
    List<Phone> findPhonesPage(String orderType, int offset, int limit);
    long countPhonesMatching(String orderType);
    List<Phone> findPhonesByUser(User user);
    List<Phone> findPhonesByNumberPrefix(String number);

    /**
     * SMS OTPs mirror the email OTP methods argument for argument and are scoped to a user and
     * application pair in the same way.
     */
    long countSmsOtpsSince(User user, Application application, Instant since);
    SmsOTP findSmsOtp(User user, Application application, String code, Instant now);
    void deleteExpiredSmsOtps(Instant now);
    void deleteSmsOtps(User user, Application application);

    /**
     * These per-user and per-application cleanup calls return nothing, so callers get no count of
     * what was cleared.
     */
    void clearUserLoginState(User user);
    void clearApplicationSmsState(Application application);
    void deletePhone(Phone phone);
}
