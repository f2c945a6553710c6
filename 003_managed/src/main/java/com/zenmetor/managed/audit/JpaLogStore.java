/*
 * Persists and queries users, groups, policies, tokens, phones, OTPs, user and admin logs and the
 * single-row settings tables through JPA. Public methods reduce to a few helpers: query, one, all
 * and count run positional JPQL, and update runs bulk statements inside write. search and tally
 * build criteria queries from a Where filter, so a page and its total share one set of conditions.
 * Every helper reaches the thread's EntityManager through em(), which opens it lazily; prepare()
 * begins a transaction that later writes join, and close() commits it. Settings readers insert
 * their row, with defaults, on first read.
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
import com.zenmetor.managed.f.ManagedEntity;
import com.zenmetor.managed.f.OAuthMFAAuthorizationCode;
import com.zenmetor.managed.f.OfflineBypassCode;
import com.zenmetor.managed.f.OrganizationPolicy;
import com.zenmetor.managed.f.OrganizationSettings;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.PasscodeGridChallenge;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.Policy;
import com.zenmetor.managed.f.PolicySettings;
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
import com.zenmetor.managed.otp.Credentials;
import com.zenmetor.managed.otp.IdGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.SingularAttribute;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * JPA implementation of LogStore over the produced EntityManagerFactory. Each thread works in its
 * own EntityManager, bound by open() and released by close(). A write joins the transaction that
 * is active, or else runs in its own. Several repository names do not match what their callers use
 * them for (persist saves new or changed entities, merge deletes one, the create... finders look
 * rows up); each method does what its callers use it for. Page arguments are 1-based page numbers.
 */
@ApplicationScoped
public class JpaLogStore implements LogStore {

    /**
     * The field is static, so every instance shares the per-thread binding. A thread has at most
     * one EntityManager whichever instance it calls, and it stays bound until close() removes it.
     */
    private static final ThreadLocal<EntityManager> current = new ThreadLocal<>();

    /**
     * The field is not final because the no-argument constructor leaves it unset. Every
     * EntityManager comes from it, including the separate one that single() opens for its own
     * transaction.
     */
    private EntityManagerFactory factory;

    /**
     * Byte source handed to IdGenerator and Credentials when create() builds a settings row's id
     * and the organization API key.
     */
    private final BytesHandler random = new SecureBytesHandler();

    /**
     * CDI needs a no-argument constructor to build the client proxy of an application-scoped bean.
     * The factory stays null here, so only the injected instance can open EntityManagers.
     */
    protected JpaLogStore() {}

    @Inject
    public JpaLogStore(EntityManagerFactory factory) {
        this.factory = factory;
    }

    // ----- unit of work

    @Override
    public void open() {
        // A second open() on the same thread keeps the existing EntityManager, so nested units of
        // work share one persistence context.
        if (current.get() == null) {
            current.set(factory.createEntityManager());
        }
    }

    @Override
    public EntityManager getEntityManager() {
        // Returns null when the thread has called neither open() nor any method that goes through
        // em().
        return current.get();
    }

    @Override
    public void close() {
        EntityManager em = current.get();
        if (em == null) {
            return;
        }
        // The binding is removed before the commit. If the commit throws, the thread still gets a
        // fresh EntityManager next time instead of the closed one.
        current.remove();
        try {
            // Commits a transaction that is still active here, such as one begun by prepare() that
            // later writes joined. A transaction owned by write() has already ended by this point.
            if (em.getTransaction().isActive()) {
                em.getTransaction().commit();
            }
        } finally {
            // Closing in finally releases the EntityManager even when the commit fails.
            em.close();
        }
    }

    @Override
    public void prepare() {
        // Begins a transaction that write() will find active, so the writes that follow join it
        // instead of committing one by one. All of them commit together in close().
        EntityTransaction tx = em().getTransaction();
        if (!tx.isActive()) {
            tx.begin();
        }
    }

    // ----- log clean-up

    // Periodic purge of the expired OAuth authorization codes and token ids.
    @Override
    public void markPrimaryCleanup(Instant now) {
        // Primary clean-up removes the OAuth authorization codes whose tsExpiry is at or before
        // now.
        deleteExpiredOAuthCodes(now);
    }

    @Override
    public void markSecondaryCleanup(Instant now) {
        // Secondary clean-up removes the OAuth token ids whose tsExpiry is at or before now.
        deleteExpiredTokens(now);
    }

    @Override
    public void deletePrimaryBefore(long timestamp) {
        // Removes the user log entries whose tsCreated is earlier than the timestamp, given in
        // epoch milliseconds.
        deleteUserLog(timestamp);
    }

    @Override
    public void deleteSecondaryBefore(long timestamp) {
        // Removes the admin log entries created before the timestamp, in epoch milliseconds.
        deleteAdminLog(timestamp);
    }

    @Override
    public void keepPrimaryLatest(int count) {
        // count is a number of entries, not days: the newest count user logs by sequence stay, and
        // older ones are deleted.
        setLogRetentionDays(count);
    }

    @Override
    public void keepSecondaryLatest(int count) {
        // Keeps the newest count admin log entries by sequence and deletes the rest.
        setAdminLogRetentionDays(count);
    }

    // ----- generic

    /** Saves the entity: inserts a new one, copies a detached one onto the stored row. */
    @Override
    public void persist(Object entity) {
        // Runs inside write(). With no active transaction the save commits on its own; after
        // prepare() it waits for close().
        run(em -> save(em, entity));
    }

    @Override
    public void persistAll(Object... entities) {
        // All entities share one transaction. If one save throws, write() rolls back the earlier
        // ones whenever it owns that transaction.
        run(em -> {
            for (Object entity : entities) {
                save(em, entity);
            }
        });
    }

    /**
     * Deletes the entity; log entries that point at it keep their copied names, a grid's
     * challenges go with it, and a group leaves the delegated accesses that name it.
     */
    @Override
    public void remove(Object entity) {
        run(em -> {
            // Log links are cleared first, so no UserLog or AdminLog row still references the
            // entity when its own row is deleted.
            unlinkLogs(em, entity);
            if (entity instanceof PasscodeGrid) {
                // The grid's challenges are bulk-deleted before the grid row goes. Bulk statements
                // bypass the persistence context, so challenge objects already loaded stay in
                // memory.
                em.createQuery("delete from PasscodeGridChallenge c where c.passcodeGrid = ?1").setParameter(1, entity)
                        .executeUpdate();
            } else if (entity instanceof UserGroup group) {
                // The accesses come back managed, so taking the group out of each one's groups
                // collection is written at commit with no further call.
                em.createQuery("select a from DelegatedAccess a where ?1 member of a.groups", DelegatedAccess.class)
                        .setParameter(1, group).getResultList().forEach(access -> access.groups.remove(group));
            }
            // em.remove accepts only a managed instance. A detached entity is merged first, and
            // the managed copy that merge returns is the one removed.
            em.remove(em.contains(entity) ? entity : em.merge(entity));
        });
    }

    @Override
    public void refresh(Object entity) {
        // Runs on the thread's EntityManager, opening one if needed. refresh throws
        // IllegalArgumentException for an entity that this EntityManager does not manage.
        em().refresh(entity);
    }

    @Override
    public void detach(Object entity) {
        em().detach(entity);
    }

    @Override
    public void flush() {
        // Flushing needs a transaction: with none active, write() opens one, flushes and commits
        // it.
        run(EntityManager::flush);
    }

    // ----- sessions

    @Override
    public Session findSessionById(String id) {
        // find() turns a null id into a null result instead of passing it to EntityManager.find.
        return find(Session.class, id);
    }

    @Override
    public void deleteSession(String id) {
        // This is a bulk delete, so a Session object already loaded on this thread stays in memory
        // after its row is gone.
        update("delete from Session s where s.id = ?1", id);
    }

    /** Deletes the sessions that are past their inactivity timeout or lifespan at the given time. */
    @Override
    public void purgeSessionsBefore(Instant cutoff) {
        // Two cut-offs come from one instant. A session is deleted if it was last active more than
        // INACTIVITY_DURATION before cutoff, or created more than LIFESPAN_DURATION before it. All
        // values are epoch milliseconds: with cutoff at 10,000,000 and an inactivity duration of
        // 1,800,000, anything last active before 8,200,000 goes.
        update("delete from Session s where s.tsLastActive < ?1 or s.tsCreated < ?2",
                cutoff.minus(Session.INACTIVITY_DURATION).toEpochMilli(),
                cutoff.minus(Session.LIFESPAN_DURATION).toEpochMilli());
    }

    // ----- users

    /** Callers pass a user id (some a username); either one matches. */
    @Override
    public User findUserByUsername(String username) {
        // ?1 is bound once and compared with both columns. one() keeps the first row, and with no
        // order by, the database decides which of two matching rows comes first.
        return one(User.class, "select u from User u where u.id = ?1 or u.username = ?1", username);
    }

    @Override
    public User findUserById(String id) {
        return find(User.class, id);
    }

    /** Callers pass a username or an alias; matched without regard to case. */
    @Override
    public User findUserByEmail(String email) {
        // The argument is lower-cased with the root locale and compared to lower-cased columns, so
        // "Ann@X" matches a stored "ann@x". A null argument throws NullPointerException before any
        // query runs.
        return one(User.class, "select u from User u where lower(u.username) = ?1 or lower(u.alias1) = ?1"
                + " or lower(u.alias2) = ?1 or lower(u.alias3) = ?1", email.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<User> findAllUsers() {
        return all(User.class, "select u from User u order by u.username");
    }

    @Override
    public long countUsers() {
        return count("select count(u) from User u");
    }

    /** orderBy is the sort direction ("desc" or ascending), orderType the field, as callers pass them. */
    @Override
    public List<User> searchUsers(String query, Set<User.State> states, Set<UserGroup> extraGroups, String orderBy,
            String orderType, int offset, int limit) {
        // field(orderType) falls back to username when no sort field is given. Any direction other
        // than "desc", including null, sorts ascending. With offset 3 and limit 20, page() skips
        // 40 rows and returns up to 20.
        return page(search(User.class, users(query, states, extraGroups), field(orderType), orderBy), offset, limit);
    }

    @Override
    public long countMatchingUsers(String query, Set<User.State> states, Set<UserGroup> extraGroups) {
        // Counts with the same users() filter that the search uses, so the total matches the pages
        // searchUsers returns.
        return tally(User.class, users(query, states, extraGroups));
    }

    @Override
    public long countUsersInGroup(String query, Set<User.State> states, UserGroup group) {
        // Same conditions as findUsersInGroup and searchGroupUsers: membership of one group rather
        // than any of a set.
        return tally(User.class, groupUsers(query, states, group));
    }

    @Override
    public List<User> findMatchingUsers(String query, Set<User.State> states, Set<UserGroup> extraGroups) {
        // Unpaged: returns every match, ascending by username.
        return search(User.class, users(query, states, extraGroups), "username", null).getResultList();
    }

    @Override
    public List<User> findUsersInGroup(String query, Set<User.State> states, UserGroup group) {
        return search(User.class, groupUsers(query, states, group), "username", null).getResultList();
    }

    @Override
    public List<User> findUsersByGroup(UserGroup group) {
        // Unpaged list of the group's members, ascending by username.
        return all(User.class, "select u from User u where ?1 member of u.groups order by u.username", group);
    }

    @Override
    public List<User> findUsersByGroupPage(UserGroup group, int offset, int limit) {
        // The JPQL order by keeps rows in a stable order, so consecutive page numbers neither
        // repeat nor skip users.
        return page(query(User.class, "select u from User u where ?1 member of u.groups order by u.username", group),
                offset, limit);
    }

    @Override
    public List<User> searchGroupUsers(UserGroup group, String query, Set<User.State> states, String orderBy,
            String orderType, int offset, int limit) {
        return page(search(User.class, groupUsers(query, states, group), field(orderType), orderBy), offset, limit);
    }

    @Override
    public long countUsersByGroup(UserGroup group) {
        // Counts the group's members; countUserGroupMembers returns this number.
        return count("select count(u) from User u where ?1 member of u.groups", group);
    }

    /** Users matching the keywords (orderType) that are not yet associated with the phone. */
    @Override
    public List<User> findUsersByPhone(Phone phone, String orderType, int offset, int limit) {
        // phoneCandidates leaves out users whose phones already contain this phone, so only users
        // not yet linked to it are listed.
        return page(search(User.class, phoneCandidates(phone, orderType), "username", null), offset, limit);
    }

    @Override
    public long countUsersByPhone(Phone phone, String orderType) {
        return tally(User.class, phoneCandidates(phone, orderType));
    }

    // ----- delegated access

    @Override
    public DelegatedAccess findDelegatedAccessByUser(User user) {
        // Returns null when the user owns no access; clearUserLoginState relies on that to skip
        // the removal.
        return one(DelegatedAccess.class, "select a from DelegatedAccess a where a.user = ?1", user);
    }

    /** The accesses that grant the user, directly or through one of its groups. */
    @Override
    public List<DelegatedAccess> findDelegatedAccessesByUser(User user) {
        // The left joins keep accesses that have no users or no groups, and distinct collapses the
        // repeats the joins produce. Without it, an access reaching the user directly and through
        // two groups would come back three times. Each branch counts only if its enabled flag is
        // set.
        return all(DelegatedAccess.class, "select distinct a from DelegatedAccess a left join a.users u"
                + " left join a.groups g left join g.users m"
                + " where (a.usersEnabled = true and u = ?1) or (a.groupsEnabled = true and m = ?1)", user);
    }

    /** orderType is the keywords matched against the owning user. */
    @Override
    public List<DelegatedAccess> findDelegatedAccessesPage(String orderType, int offset, int limit) {
        // Sorted by the owning user's username, given as the path user.username, which search()
        // splits on the dot.
        return page(search(DelegatedAccess.class, ownedBy(orderType), "user.username", null), offset, limit);
    }

    @Override
    public long countDelegatedAccesses(String orderType) {
        // Counts with the same ownedBy filter, so the total fits the pages.
        return tally(DelegatedAccess.class, ownedBy(orderType));
    }

    /** The number of users in the group: they keep it from being deleted (countBlockingReferences). */
    @Override
    public long countUserGroupMembers(UserGroup userGroup) {
        return countUsersByGroup(userGroup);
    }

    /** Users matching the keywords (orderType) other than the account itself (delegate, may be null). */
    @Override
    public List<User> findDelegatedUsers(User delegate, String orderType, int offset, int limit) {
        // others() adds a predicate that excludes the delegate's own row. With a null delegate, no
        // user is excluded.
        return page(search(User.class, others(delegate, orderType), "username", null), offset, limit);
    }

    @Override
    public long countDelegatedUsers(User delegate, String orderType) {
        return tally(User.class, others(delegate, orderType));
    }

    // ----- user groups

    @Override
    public UserGroup findUserGroupById(String id) {
        return find(UserGroup.class, id);
    }

    @Override
    public UserGroup findUserGroupByName(String name) {
        return one(UserGroup.class, "select g from UserGroup g where g.name = ?1", name);
    }

    @Override
    public List<UserGroup> findAllUserGroups() {
        return all(UserGroup.class, "select g from UserGroup g order by g.name");
    }

    @Override
    public long countUserGroups() {
        return count("select count(g) from UserGroup g");
    }

    /** Callers pass the search keywords here. */
    @Override
    public List<UserGroup> findUserGroupsForUser(String userId) {
        // Every group whose name or description matches the keywords, ascending by name.
        return search(UserGroup.class, groups(userId), "name", null).getResultList();
    }

    @Override
    public long countUserGroupsForUser(String userId) {
        return tally(UserGroup.class, groups(userId));
    }

    @Override
    public List<UserGroup> findUserGroupsPage(int offset, int limit) {
        return page(query(UserGroup.class, "select g from UserGroup g order by g.name"), offset, limit);
    }

    @Override
    public List<User> findUsersInGroupPage(String groupId, int offset, int limit) {
        // Joining the groups keeps only users in the group with this id; they are ordered by
        // username and cut to the requested page.
        return page(query(User.class, "select u from User u join u.groups g where g.id = ?1 order by u.username",
                groupId), offset, limit);
    }

    /** Users matching the keywords. */
    @Override
    public long countMatchingUsersByName(String name) {
        return tally(User.class, users(name, Set.of(), Set.of()));
    }

    // ----- bypass codes

    @Override
    public List<BypassCode> findBypassCodesByUser(String userId) {
        // Oldest first by tsCreated.
        return all(BypassCode.class, "select b from BypassCode b where b.user.id = ?1 order by b.tsCreated", userId);
    }

    @Override
    public BypassCode findBypassCodeById(String id) {
        return find(BypassCode.class, id);
    }

    @Override
    public BypassCode findBypassCodeForUser(User user, String code) {
        // Both the user and the code must match; the result is null when the code is not this
        // user's.
        return one(BypassCode.class, "select b from BypassCode b where b.user = ?1 and b.code = ?2", user, code);
    }

    @Override
    public int countBypassCodes(String userId) {
        // The long count is cast to int to fit the interface's return type.
        return (int) count("select count(b) from BypassCode b where b.user.id = ?1", userId);
    }

    @Override
    public void deleteBypassCode(String id) {
        update("delete from BypassCode b where b.id = ?1", id);
    }

    @Override
    public long countAllDelegatedAccesses() {
        return count("select count(a) from DelegatedAccess a");
    }

    @Override
    public long countBypassCodes() {
        return count("select count(b) from BypassCode b");
    }

    /** Callers pass the keywords matched against the code's user. */
    @Override
    public List<BypassCode> findBypassCodesPage(String userId, int offset, int limit) {
        // Sorted oldest first by tsCreated; keywords are matched on the owning user through
        // ownedBy's left join.
        return page(search(BypassCode.class, ownedBy(userId), "tsCreated", null), offset, limit);
    }

    @Override
    public long countBypassCodesForUser(String userId) {
        return tally(BypassCode.class, ownedBy(userId));
    }

    // ----- applications

    @Override
    public List<Application> findAllApplications() {
        return all(Application.class, "select a from Application a order by a.name");
    }

    @Override
    public long countApplications() {
        return count("select count(a) from Application a");
    }

    /** Callers pass an application name. */
    @Override
    public long countApplicationsMatching(String orderType) {
        // Exact equality on the name, not a keyword match, so the result is 0 or the number of
        // applications with that name.
        return count("select count(a) from Application a where a.name = ?1", orderType);
    }

    @Override
    public Application findApplicationById(String id) {
        return find(Application.class, id);
    }

    @Override
    public Application findApplicationByName(String name) {
        return one(Application.class, "select a from Application a where a.name = ?1", name);
    }

    @Override
    public Application findApplicationByKey(String key) {
        // Looks the application up by its API key.
        return one(Application.class, "select a from Application a where a.apiKey = ?1", key);
    }

    // ----- policies

    @Override
    public OrganizationPolicy getOrganizationPolicy() {
        // single() creates the organization policy row, together with its policy settings, on
        // first read.
        return single(OrganizationPolicy.class);
    }

    @Override
    public Policy findPolicyById(String policyId) {
        return find(Policy.class, policyId);
    }

    @Override
    public Policy findPolicyByName(String orderType) {
        return one(Policy.class, "select p from Policy p where p.name = ?1", orderType);
    }

    @Override
    public List<Policy> findAllPolicies() {
        return all(Policy.class, "select p from Policy p order by p.name");
    }

    @Override
    public List<ApplicationPolicy> findApplicationPoliciesByPolicy(Policy policy) {
        return all(ApplicationPolicy.class, "select p from ApplicationPolicy p where p.policy = ?1", policy);
    }

    @Override
    public List<UserGroupPolicy> findUserGroupPoliciesByPolicy(Policy policy) {
        // Priority ascending, so the lowest priority number comes first.
        return all(UserGroupPolicy.class, "select p from UserGroupPolicy p where p.policy = ?1 order by p.priority",
                policy);
    }

    @Override
    public ApplicationPolicy findApplicationPolicyByApplication(Application application) {
        return one(ApplicationPolicy.class, "select p from ApplicationPolicy p where p.application = ?1", application);
    }

    @Override
    public List<UserGroupPolicy> findUserGroupPoliciesByApplication(Application application) {
        return all(UserGroupPolicy.class,
                "select p from UserGroupPolicy p where p.application = ?1 order by p.priority", application);
    }

    @Override
    public List<UserGroupPolicy> findUserGroupPoliciesByGroup(UserGroup group) {
        return all(UserGroupPolicy.class,
                "select p from UserGroupPolicy p where ?1 member of p.userGroups order by p.priority", group);
    }

    /** The application's group policies that apply to any of the groups, first priority first. */
    @Override
    public List<UserGroupPolicy> findUserGroupPoliciesByGroups(Set<UserGroup> groups, Application application) {
        // The join yields one row per matching group, so distinct keeps a policy once even when
        // several of the given groups name it. Order is by priority ascending.
        return all(UserGroupPolicy.class, "select distinct p from UserGroupPolicy p join p.userGroups g"
                + " where p.application = ?1 and g in ?2 order by p.priority", application, groups);
    }

    /** The number of delegated accesses that name the group (countReferencingEntities). */
    @Override
    public long countReferences(UserGroup group) {
        return count("select count(a) from DelegatedAccess a where ?1 member of a.groups", group);
    }

    @Override
    public UserGroupPolicy findUserGroupPolicyById(String id) {
        return find(UserGroupPolicy.class, id);
    }

    /** The application's group policy with the highest priority number (the last one). */
    @Override
    public UserGroupPolicy findUserGroupPolicyByApplication(Application application) {
        // Descending priority plus one()'s single row gives the greatest priority number; the
        // result is null when the application has no group policy.
        return one(UserGroupPolicy.class,
                "select p from UserGroupPolicy p where p.application = ?1 order by p.priority desc", application);
    }

    @Override
    public UserGroupPolicy findUserGroupPolicy(Application application, Policy policy) {
        return one(UserGroupPolicy.class,
                "select p from UserGroupPolicy p where p.application = ?1 and p.policy = ?2", application, policy);
    }

    @Override
    public long countPolicies() {
        return count("select count(p) from Policy p");
    }

    // ----- hardware tokens

    @Override
    public HardwareToken findHardwareTokenById(String id) {
        return find(HardwareToken.class, id);
    }

    @Override
    public HardwareToken findHardwareTokenBySerial(String serial) {
        return one(HardwareToken.class, "select t from HardwareToken t where t.serialNumber = ?1", serial);
    }

    @Override
    public List<HardwareToken> findAllHardwareTokens() {
        return all(HardwareToken.class, "select t from HardwareToken t order by t.serialNumber");
    }

    @Override
    public long countHardwareTokens() {
        return count("select count(t) from HardwareToken t");
    }

    /** orderType is the keywords matched against serial number and alias. */
    @Override
    public List<HardwareToken> findHardwareTokensPage(String orderType, int offset, int limit) {
        // Keywords match the serial number or alias; results sort by serial number ascending.
        return page(search(HardwareToken.class, tokens(orderType), "serialNumber", null), offset, limit);
    }

    @Override
    public long countHardwareTokensForUser(String userId) {
        // Exact match on the token's user id, unlike the keyword-based finders around it.
        return count("select count(t) from HardwareToken t where t.user.id = ?1", userId);
    }

    /** Callers pass the keywords; all matching tokens. */
    @Override
    public List<HardwareToken> findHardwareTokensByUser(String userId) {
        return search(HardwareToken.class, tokens(userId), "serialNumber", null).getResultList();
    }

    /** Callers pass a user id: the user's hardware token. */
    @Override
    public HardwareToken findHardwareTokenByName(String name) {
        return one(HardwareToken.class, "select t from HardwareToken t where t.user.id = ?1", name);
    }

    /** Users matching the keywords. */
    @Override
    public List<User> findUsersByNamePage(String name, int offset, int limit) {
        return page(search(User.class, users(name, Set.of(), Set.of()), "username", null), offset, limit);
    }

    @Override
    public long countHardwareTokensByName(String name) {
        // Counts with tokens(), so the total matches findHardwareTokensPage for the same keywords.
        return tally(HardwareToken.class, tokens(name));
    }

    // ----- software tokens

    @Override
    public SoftwareToken findSoftwareTokenByUser(User user) {
        return one(SoftwareToken.class, "select t from SoftwareToken t where t.user = ?1", user);
    }

    @Override
    public SoftwareToken findSoftwareTokenById(String id) {
        return find(SoftwareToken.class, id);
    }

    @Override
    public SoftwareToken findSoftwareTokenByUserId(String userId) {
        return one(SoftwareToken.class, "select t from SoftwareToken t where t.user.id = ?1", userId);
    }

    @Override
    public Settings getSettings() {
        // Read through single(), so a fresh database gets the defaults from create() on the first
        // call.
        return single(Settings.class);
    }

    // ----- user logs (primary) and admin logs (secondary)

    /** orderType is the keywords; logs are listed newest first. */
    @Override
    public List<UserLog> findUserLogsPage(long startTime, long endTime, String orderType,
            Set<UserLog.Action> majorMinorActions, Set<String> applicationIds, int offset, int limit) {
        // Newest first by tsCreated. The period is half-open: start is included and end is
        // excluded, as period() builds it.
        return page(search(UserLog.class, userLogs(startTime, endTime, orderType, majorMinorActions, applicationIds),
                "tsCreated", "desc"), offset, limit);
    }

    @Override
    public List<UserLog> findUserLogs(long startTime, long endTime, String orderType,
            Set<UserLog.Action> majorMinorActions, Set<String> applicationIds) {
        // Same filter and order as the paged variant, with no row limit.
        return search(UserLog.class, userLogs(startTime, endTime, orderType, majorMinorActions, applicationIds),
                "tsCreated", "desc").getResultList();
    }

    @Override
    public List<UserLog> findUserLogsByPhone(Phone phone, int offset, int limit) {
        // One page of the entries linked to the phone, newest first. unlinkLogs clears that link
        // when the phone is deleted.
        return page(query(UserLog.class, "select l from UserLog l where l.phone = ?1 order by l.tsCreated desc",
                phone), offset, limit);
    }

    @Override
    public long countUserLogs(long startTime, long endTime, String orderType,
            Set<UserLog.Action> majorMinorActions, Set<String> applicationIds) {
        // Counts with the same userLogs filter as the finders, so totals and pages agree.
        return tally(UserLog.class, userLogs(startTime, endTime, orderType, majorMinorActions, applicationIds));
    }

    /** Callers use the result as the sequence number of the next user log. */
    @Override
    public int deleteUserLogsBefore(long cutoffTime) {
        return nextSequence(UserLog.class);
    }

    /** Deletes the user logs created before the given time. */
    @Override
    public void deleteUserLog(long id) {
        update("delete from UserLog l where l.tsCreated < ?1", id);
    }

    /** Keeps only the given number of newest user logs. */
    @Override
    public void setLogRetentionDays(int days) {
        keepNewest(UserLog.class, days);
    }

    @Override
    public List<AdminLog> findAdminLogsPage(long startTime, long endTime, String orderType,
            Set<AdminLog.Action> majorMinorActions, int offset, int limit) {
        // Same shape as the user log page, on AdminLog, with no application filter.
        return page(search(AdminLog.class, adminLogs(startTime, endTime, orderType, majorMinorActions),
                "tsCreated", "desc"), offset, limit);
    }

    @Override
    public List<AdminLog> findAdminLogs(long startTime, long endTime, String orderType,
            Set<AdminLog.Action> majorMinorActions) {
        return search(AdminLog.class, adminLogs(startTime, endTime, orderType, majorMinorActions),
                "tsCreated", "desc").getResultList();
    }

    @Override
    public long countAdminLogs(long startTime, long endTime, String orderType,
            Set<AdminLog.Action> majorMinorActions) {
        return tally(AdminLog.class, adminLogs(startTime, endTime, orderType, majorMinorActions));
    }

    /** Callers use the result as the sequence number of the next admin log. */
    @Override
    public int deleteAdminLogsBefore(long cutoffTime) {
        return nextSequence(AdminLog.class);
    }

    @Override
    public void deleteAdminLog(long id) {
        // id is a time in epoch milliseconds: rows created strictly before it are deleted.
        update("delete from AdminLog l where l.tsCreated < ?1", id);
    }

    @Override
    public void setAdminLogRetentionDays(int days) {
        // Keeps the newest days entries by sequence, because keepNewest counts rows.
        keepNewest(AdminLog.class, days);
    }

    // ----- e-mail OTPs, sessions of users, OAuth, application clean-up

    /** The number of the user's OTPs for the application that are still valid at the given time. */
    @Override
    public long countEmailOtpsSince(User user, Application application, Instant since) {
        // Counts OTPs whose expiry lies strictly after since, so an OTP expiring exactly at since
        // is not counted.
        return count("select count(o) from EmailOTP o where o.user = ?1 and o.application = ?2 and o.tsExpired > ?3",
                user, application, since.toEpochMilli());
    }

    /** Finds the user's OTP with this code that is still valid at the given time. */
    @Override
    public EmailOTP findEmailOtp(User user, Application application, String code, Instant now) {
        // Requires expiry strictly after now, while deleteExpiredEmailOtps removes expiry at or
        // before now. With now at 5,000 ms, an OTP expiring at 5,000 is not found here and is
        // deleted there, so every OTP is either valid or expired, never both.
        return one(EmailOTP.class, "select o from EmailOTP o where o.user = ?1 and o.application = ?2"
                + " and o.otp = ?3 and o.tsExpired > ?4", user, application, code, now.toEpochMilli());
    }

    @Override
    public void deleteExpiredEmailOtps(Instant now) {
        update("delete from EmailOTP o where o.tsExpired <= ?1", now.toEpochMilli());
    }

    @Override
    public void deleteEmailOtps(User user, Application application) {
        update("delete from EmailOTP o where o.user = ?1 and o.application = ?2", user, application);
    }

    /** Ends the user's login transactions and remembered devices. */
    @Override
    public void revokeUserSessions(User user) {
        // Each delete runs through update(). After prepare(), both commit together at close();
        // without it, each commits on its own.
        update("delete from LoginTCTransaction t where t.user = ?1", user);
        update("delete from RememberedDeviceSession s where s.user = ?1", user);
    }

    /** Deletes the application's OAuth authorization codes and token ids. */
    @Override
    public void deleteApplication(Application application) {
        update("delete from OAuthMFAAuthorizationCode c where c.application = ?1", application);
        // OAuthMFAJTI is named only in the JPQL string; the delete acts on the entity mapped under
        // that name.
        update("delete from OAuthMFAJTI j where j.application = ?1", application);
    }

    /** Finds the authorization code of the application. */
    @Override
    public OAuthMFAAuthorizationCode findAuthorizationCode(String code, Application application) {
        return one(OAuthMFAAuthorizationCode.class,
                "select c from OAuthMFAAuthorizationCode c where c.code = ?1 and c.application = ?2",
                code, application);
    }

    @Override
    public int deleteOAuthCodes(String authorizationCode, Application application) {
        // Returns the number of rows removed: 0 when no matching code remained, 1 when this call
        // deleted it.
        return update("delete from OAuthMFAAuthorizationCode c where c.code = ?1 and c.application = ?2",
                authorizationCode, application);
    }

    @Override
    public void deleteExpiredOAuthCodes(Instant now) {
        // An expiry at or before now counts as expired.
        update("delete from OAuthMFAAuthorizationCode c where c.tsExpiry <= ?1", now.toEpochMilli());
    }

    @Override
    public void deleteApplicationPolicies(Application application) {
        update("delete from ApplicationPolicy p where p.application = ?1", application);
    }

    /** Deletes the expired OAuth token ids. */
    @Override
    public void deleteExpiredTokens(Instant now) {
        update("delete from OAuthMFAJTI j where j.tsExpiry <= ?1", now.toEpochMilli());
    }

    @Override
    public void deleteUserGroupPolicies(Application application) {
        // The policies come from a query on the same EntityManager, so they are managed and
        // em.remove takes them directly. The removals commit with the write.
        run(em -> findUserGroupPoliciesByApplication(application).forEach(em::remove));
    }

    // ----- settings, enrollments, administrators

    @Override
    public AdministratorSettings getAdministratorSettings() {
        // All settings readers share single(): the first call on an empty table inserts one row
        // with defaults.
        return single(AdministratorSettings.class);
    }

    @Override
    public OrganizationSettings getOrganizationSettings() {
        return single(OrganizationSettings.class);
    }

    @Override
    public EnrollmentPortalSettings getEnrollmentPortalSettings() {
        return single(EnrollmentPortalSettings.class);
    }

    @Override
    public UserEnrollment findUserEnrollmentByUser(User user) {
        return one(UserEnrollment.class, "select e from UserEnrollment e where e.user = ?1", user);
    }

    @Override
    public UserEnrollment findUserEnrollmentById(String id) {
        return find(UserEnrollment.class, id);
    }

    @Override
    public UserEnrollment findUserEnrollmentByCode(String code) {
        return one(UserEnrollment.class, "select e from UserEnrollment e where e.code = ?1", code);
    }

    /** Finds the enrollment by its authentication client activation code. */
    @Override
    public UserEnrollment findUserEnrollmentByToken(String token) {
        return one(UserEnrollment.class,
                "select e from UserEnrollment e where e.authenticationClientActivationCode = ?1", token);
    }

    @Override
    public List<Administrator> findAllAdministrators() {
        return all(Administrator.class, "select a from Administrator a order by a.username");
    }

    @Override
    public Administrator findAdministratorById(String id) {
        return find(Administrator.class, id);
    }

    @Override
    public Administrator findAdministratorByName(String name) {
        return one(Administrator.class, "select a from Administrator a where a.username = ?1", name);
    }

    @Override
    public LoginTCTransaction findLoginTransaction(String id) {
        return find(LoginTCTransaction.class, id);
    }

    /** Ends the application's login transactions, remembered devices and offline bypass codes. */
    @Override
    public void revokeApplicationAccess(Application applicationId) {
        // Same pattern as revokeUserSessions, keyed by application, and also clears offline bypass
        // codes.
        update("delete from LoginTCTransaction t where t.application = ?1", applicationId);
        update("delete from RememberedDeviceSession s where s.application = ?1", applicationId);
        update("delete from OfflineBypassCode c where c.application = ?1", applicationId);
    }

    // ----- offline bypass codes

    /** Callers pass the machine identifier as the third argument. */
    @Override
    public int deleteOfflineBypassCodes(User user, Application application, String orderType) {
        // Returns the number of codes deleted. User, application and machine identifier must all
        // match.
        return update("delete from OfflineBypassCode c where c.user = ?1 and c.application = ?2"
                + " and c.machineIdentifier = ?3", user, application, orderType);
    }

    @Override
    public List<OfflineBypassCode> findOfflineBypassCodesByUser(User user) {
        // Oldest first, across all of the user's applications and machines.
        return all(OfflineBypassCode.class,
                "select c from OfflineBypassCode c where c.user = ?1 order by c.tsCreated", user);
    }

    /** orderType is the keywords matched against the machine identifier; a null application matches all. */
    @Override
    public List<OfflineBypassCode> findOfflineBypassCodesPage(User user, Application application, String orderType,
            int offset, int limit) {
        // Sorted oldest first by tsCreated.
        return page(search(OfflineBypassCode.class, offline(user, application, orderType), "tsCreated", null),
                offset, limit);
    }

    @Override
    public long countOfflineBypassCodes(User user, Application application, String orderType) {
        return tally(OfflineBypassCode.class, offline(user, application, orderType));
    }

    @Override
    public OfflineBypassCode findOfflineBypassCodeById(String id) {
        return find(OfflineBypassCode.class, id);
    }

    // ----- passcode grids

    @Override
    public PasscodeGrid findPasscodeGridByUser(User user) {
        return one(PasscodeGrid.class, "select g from PasscodeGrid g where g.user = ?1", user);
    }

    @Override
    public PasscodeGrid findPasscodeGridById(String id) {
        return find(PasscodeGrid.class, id);
    }

    @Override
    public PasscodeGrid findPasscodeGridByUserId(String userId) {
        return one(PasscodeGrid.class, "select g from PasscodeGrid g where g.user.id = ?1", userId);
    }

    /** Finds the grid by its grid code. */
    @Override
    public PasscodeGrid findPasscodeGridByToken(String token) {
        return one(PasscodeGrid.class, "select g from PasscodeGrid g where g.grid = ?1", token);
    }

    /** Finds the grid challenge of the user, application and grid. */
    @Override
    public PasscodeGridChallenge findPasscodeGridChallenge(User user, Application application, PasscodeGrid grid) {
        // All three keys must match; the result is null when no such challenge exists.
        return one(PasscodeGridChallenge.class, "select c from PasscodeGridChallenge c where c.user = ?1"
                + " and c.application = ?2 and c.passcodeGrid = ?3", user, application, grid);
    }

    @Override
    public void deletePasscodeGridChallenges(User user, Application application) {
        update("delete from PasscodeGridChallenge c where c.user = ?1 and c.application = ?2", user, application);
    }

    /** Finds the grid by its serial number. */
    @Override
    public PasscodeGrid findPasscodeGridByCode(String token) {
        return one(PasscodeGrid.class, "select g from PasscodeGrid g where g.serialNumber = ?1", token);
    }

    /** orderType is the keywords matched against serial number and user. */
    @Override
    public List<PasscodeGrid> findPasscodeGridsPage(String orderType, int offset, int limit) {
        // Keywords match the serial number or the owner's username; results sort by serial number.
        return page(search(PasscodeGrid.class, grids(orderType), "serialNumber", null), offset, limit);
    }

    /** Callers pass the keywords; all matching grids. */
    @Override
    public List<PasscodeGrid> findPasscodeGridsByUser(String userId) {
        return search(PasscodeGrid.class, grids(userId), "serialNumber", null).getResultList();
    }

    @Override
    public List<PasscodeGrid> findAllPasscodeGrids() {
        return all(PasscodeGrid.class, "select g from PasscodeGrid g order by g.serialNumber");
    }

    @Override
    public long countPasscodeGrids() {
        return count("select count(g) from PasscodeGrid g");
    }

    @Override
    public long countPasscodeGridsByUser(String userId) {
        // Counts with grids(), so the total matches the grid pages for the same keywords.
        return tally(PasscodeGrid.class, grids(userId));
    }

    // ----- remembered devices, U2F

    @Override
    public RememberedDeviceSession findRememberedDeviceSession(String token) {
        // Looked up by primary key: the token is the session's id.
        return find(RememberedDeviceSession.class, token);
    }

    @Override
    public int deleteRememberedDeviceSessions(User user, Application application) {
        // Returns the number of remembered devices removed.
        return update("delete from RememberedDeviceSession s where s.user = ?1 and s.application = ?2",
                user, application);
    }

    @Override
    public U2FToken findU2FTokenById(String id) {
        return find(U2FToken.class, id);
    }

    /** Callers pass a user id: the user's U2F token. */
    @Override
    public U2FToken findU2FTokenByUser(String userId) {
        return one(U2FToken.class, "select t from U2FToken t where t.user.id = ?1", userId);
    }

    @Override
    public U2FToken findU2FTokenByHandle(String handle) {
        return one(U2FToken.class, "select t from U2FToken t where t.userHandle = ?1", handle);
    }

    /** Callers pass the credential id. */
    @Override
    public U2FToken findU2FTokenBySerial(String serialNumber) {
        return one(U2FToken.class, "select t from U2FToken t where t.credentialId = ?1", serialNumber);
    }

    @Override
    public List<U2FToken> findAllU2FTokens() {
        return all(U2FToken.class, "select t from U2FToken t order by t.tsCreated");
    }

    /** orderType is the keywords matched against the token's user. */
    @Override
    public List<U2FToken> findU2FTokensPage(String orderType, int offset, int limit) {
        // Sorted oldest first by tsCreated, with keywords matched on the owner.
        return page(search(U2FToken.class, ownedBy(orderType), "tsCreated", null), offset, limit);
    }

    /** Callers pass the keywords; all matching tokens. */
    @Override
    public List<U2FToken> findU2FTokensByUser(String userId) {
        return search(U2FToken.class, ownedBy(userId), "tsCreated", null).getResultList();
    }

    @Override
    public long countU2FTokens() {
        return count("select count(t) from U2FToken t");
    }

    @Override
    public long countU2FTokensByUser(String userId) {
        return tally(U2FToken.class, ownedBy(userId));
    }

    @Override
    public U2FTokenRegistrationRequest findU2FRegistrationRequest(String token) {
        return find(U2FTokenRegistrationRequest.class, token);
    }

    @Override
    public void deleteU2FRegistrationRequests(User user) {
        update("delete from U2FTokenRegistrationRequest r where r.user = ?1", user);
    }

    @Override
    public U2FTokenAssertionRequest findU2FAssertionRequest(String token) {
        return find(U2FTokenAssertionRequest.class, token);
    }

    @Override
    public void deleteU2FAssertionRequests(User user) {
        update("delete from U2FTokenAssertionRequest r where r.user = ?1", user);
    }

    @Override
    public U2FTokenSettings getU2FTokenSettings() {
        // Read through single() like the other settings; a new row is an empty U2FTokenSettings
        // with only an id and a creation time.
        return single(U2FTokenSettings.class);
    }

    @Override
    public void deleteU2FTokens(User user) {
        // Each token goes through remove(), so log links to it are cleared first. Each removal is
        // its own write() unless a transaction is already active.
        all(U2FToken.class, "select t from U2FToken t where t.user = ?1", user).forEach(this::remove);
    }

    // ----- self enrollment, authentication clients, phones

    @Override
    public UserSelfEnrollment findUserSelfEnrollmentById(String id) {
        return find(UserSelfEnrollment.class, id);
    }

    /** Finds the self enrollment by its authentication client activation code. */
    @Override
    public UserSelfEnrollment findUserSelfEnrollmentByCode(String code) {
        return one(UserSelfEnrollment.class,
                "select e from UserSelfEnrollment e where e.authenticationClientActivationCode = ?1", code);
    }

    /** Callers pass the key the authentication client connects with. */
    @Override
    public AuthenticationClient findAuthenticationClientById(String id) {
        return one(AuthenticationClient.class, "select c from AuthenticationClient c where c.apiKey = ?1", id);
    }

    @Override
    public AuthenticationClient findAuthenticationClientByUser(User user) {
        return one(AuthenticationClient.class, "select c from AuthenticationClient c where c.user = ?1", user);
    }

    @Override
    public Phone findPhoneById(String id) {
        return find(Phone.class, id);
    }

    @Override
    public Phone findPhoneByNumber(String number) {
        return one(Phone.class, "select p from Phone p where p.number = ?1", number);
    }

    @Override
    public Phone findUserPhone(User user, String phoneId) {
        // Both the id and the membership must match, so a phone id that belongs only to other
        // users yields null.
        return one(Phone.class, "select p from Phone p where p.id = ?2 and ?1 member of p.users", user, phoneId);
    }

    /** Callers pass the last digits of the number. */
    @Override
    public Phone findUserPhoneByNumber(User user, String number) {
        // The pattern is % followed by the digits, a suffix match: "1234" finds any number ending
        // in 1234, and the earliest-created phone wins when several do.
        return one(Phone.class, "select p from Phone p where ?1 member of p.users and p.number like ?2"
                + " order by p.tsCreated", user, "%" + number);
    }

    /** The user's first associated phone. */
    @Override
    public Phone findPrimaryPhone(User user) {
        // Oldest tsCreated first; the result is null when the user has no phone.
        return one(Phone.class, "select p from Phone p where ?1 member of p.users order by p.tsCreated", user);
    }

    @Override
    public long countPhones() {
        return count("select count(p) from Phone p");
    }

    /** orderType is the keywords matched against name and number. */
    @Override
    public List<Phone> findPhonesPage(String orderType, int offset, int limit) {
        // Sorted by number ascending.
        return page(search(Phone.class, phones(orderType), "number", null), offset, limit);
    }

    @Override
    public long countPhonesMatching(String orderType) {
        return tally(Phone.class, phones(orderType));
    }

    @Override
    public List<Phone> findPhonesByUser(User user) {
        // Sorted by number ascending.
        return all(Phone.class, "select p from Phone p where ?1 member of p.users order by p.number", user);
    }

    /** Callers pass the keywords; all matching phones. */
    @Override
    public List<Phone> findPhonesByNumberPrefix(String number) {
        // Keywords are matched on name and number through phones(), and results are sorted by
        // number.
        return search(Phone.class, phones(number), "number", null).getResultList();
    }

    // ----- SMS OTPs and clean-up of users, applications, phones

    @Override
    public long countSmsOtpsSince(User user, Application application, Instant since) {
        // Same strictly-after rule as the e-mail OTP count.
        return count("select count(o) from SmsOTP o where o.user = ?1 and o.application = ?2 and o.tsExpired > ?3",
                user, application, since.toEpochMilli());
    }

    /** Finds the user's SMS OTP with this code that is still valid at the given time. */
    @Override
    public SmsOTP findSmsOtp(User user, Application application, String code, Instant now) {
        return one(SmsOTP.class, "select o from SmsOTP o where o.user = ?1 and o.application = ?2"
                + " and o.otp = ?3 and o.tsExpired > ?4", user, application, code, now.toEpochMilli());
    }

    @Override
    public void deleteExpiredSmsOtps(Instant now) {
        update("delete from SmsOTP o where o.tsExpired <= ?1", now.toEpochMilli());
    }

    @Override
    public void deleteSmsOtps(User user, Application application) {
        update("delete from SmsOTP o where o.user = ?1 and o.application = ?2", user, application);
    }

    /** Deletes the rows of a user being deleted that its callers do not remove themselves. */
    @Override
    public void clearUserLoginState(User user) {
        // Bulk deletes by entity name, one update() each. Every listed entity must have a user
        // field for its JPQL to resolve.
        for (String entity : List.of("EmailOTP", "SmsOTP", "PasscodeGridChallenge", "OfflineBypassCode",
                "UserSelfEnrollment")) {
            update("delete from " + entity + " e where e.user = ?1", user);
        }
        run(em -> {
            // The accesses listing the user are loaded managed, so removing the user from each
            // users collection is written at commit.
            for (DelegatedAccess access : all(DelegatedAccess.class,
                    "select a from DelegatedAccess a where ?1 member of a.users", user)) {
                access.users.remove(user);
            }
            // The user's own access is deleted after the user is taken out of the other accesses'
            // lists; null means the user owns none.
            DelegatedAccess own = findDelegatedAccessByUser(user);
            if (own != null) {
                em.remove(own);
            }
        });
    }

    /** Deletes the application's OTPs and grid challenges. */
    @Override
    public void clearApplicationSmsState(Application application) {
        update("delete from SmsOTP o where o.application = ?1", application);
        update("delete from EmailOTP o where o.application = ?1", application);
        update("delete from PasscodeGridChallenge c where c.application = ?1", application);
    }

    /** Deletes the SMS OTPs sent to the phone, before the phone itself is deleted. */
    @Override
    public void deletePhone(Phone phone) {
        update("delete from SmsOTP o where o.phone = ?1", phone);
    }

    // ----- filters

    @FunctionalInterface
    private interface Where<T> {
        /** Adds filters to the builder; may return one more predicate, or null. */
        Predicate build(CriteriaBuilder cb, Root<T> root, QueryFilterBuilder filter);
    }

    /**
     * Keywords are matched on username, name and email, limited to the given states and to users
     * in any of the groups. All conditions go to the builder, so no extra predicate is returned.
     */
    private static Where<User> users(String keywords, Set<User.State> states, Set<UserGroup> groups) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "username", "name", "email").whereIn(states, "state")
                    .whereAnyMember(groups, "groups");
            return null;
        };
    }

    /**
     * Same keyword and state conditions as users(), with membership of a single group.
     */
    private static Where<User> groupUsers(String keywords, Set<User.State> states, UserGroup group) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "username", "name", "email").whereIn(states, "state")
                    .whereMember(group, "groups");
            return null;
        };
    }

    private static Where<User> phoneCandidates(Phone phone, String keywords) {
        return (cb, root, filter) -> {
            // Excludes users whose phones collection already holds this phone.
            filter.whereLike(keywords, "username", "name", "email").whereAllNotMember(Set.of(phone), "phones");
            return null;
        };
    }

    private static Where<User> others(User account, String keywords) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "username", "name", "email");
            // The exclusion of the account cannot go through the builder, so it is returned as the
            // extra predicate, and restrict() ANDs it with the builder's conditions.
            return account == null ? null : cb.notEqual(root, account);
        };
    }

    /** Entities with a user field, matched on the user's username, name and e-mail. */
    private static <T> Where<T> ownedBy(String keywords) {
        return (cb, root, filter) -> {
            // A left join keeps rows without a user when no keywords are given. With keywords, a
            // missing user's fields are null and never match.
            Join<T, User> user = root.join("user", JoinType.LEFT);
            // like() returns null for blank keywords, which restrict() treats as no extra
            // condition.
            return like(cb, keywords, user.<String>get("username"), user.<String>get("name"), user.<String>get("email"));
        };
    }

    private static Where<UserGroup> groups(String keywords) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "name", "description");
            return null;
        };
    }

    private static Where<HardwareToken> tokens(String keywords) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "serialNumber", "alias");
            return null;
        };
    }

    private static Where<PasscodeGrid> grids(String keywords) {
        return (cb, root, filter) -> {
            Join<PasscodeGrid, User> user = root.join("user", JoinType.LEFT);
            // The serial number is matched on the grid itself, the username through a left join on
            // its user.
            return like(cb, keywords, root.<String>get("serialNumber"), user.<String>get("username"));
        };
    }

    private static Where<Phone> phones(String keywords) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "name", "number");
            return null;
        };
    }

    private static Where<OfflineBypassCode> offline(User user, Application application, String keywords) {
        return (cb, root, filter) -> {
            // Conditions accumulate on the builder in call order; user, application and keywords
            // must all hold.
            filter.whereEqual(user, "user").whereEqual(application, "application").whereLike(keywords,
                    "machineIdentifier");
            return null;
        };
    }

    private static Where<UserLog> userLogs(long start, long end, String keywords, Set<UserLog.Action> actions,
            Set<String> applicationIds) {
        return (cb, root, filter) -> {
            // Keywords are compared with the names copied into the log row, such as userUsername
            // and applicationName. Entries therefore still match after unlinkLogs has cleared
            // their links.
            filter.whereLike(keywords, "userUsername", "authenticationUserUsername", "applicationName",
                    "hardwareTokenSerialNumber", "userGroupName", "phoneNumber", "ipAddress").whereIn(actions, "action");
            Predicate period = period(cb, root, start, end);
            // An empty applicationIds set applies only the time period. Otherwise the
            // application's id must be in the set, so entries with no application are left out.
            return applicationIds.isEmpty() ? period
                    : cb.and(period, root.get("application").get("id").in(applicationIds));
        };
    }

    private static Where<AdminLog> adminLogs(long start, long end, String keywords, Set<AdminLog.Action> actions) {
        return (cb, root, filter) -> {
            filter.whereLike(keywords, "administrator", "userUsername", "applicationName", "policyName",
                    "hardwareTokenSerialNumber", "userGroupName", "phoneNumber").whereIn(actions, "action");
            return period(cb, root, start, end);
        };
    }

    private static Predicate period(CriteriaBuilder cb, Root<?> root, long start, long end) {
        Path<Long> created = root.get("tsCreated");
        // Half-open range: start 1,000 and end 2,000 include a log at 1,000 and exclude one at
        // 2,000, so adjacent periods never count a log twice.
        return cb.and(cb.greaterThanOrEqualTo(created, start), cb.lessThan(created, end));
    }

    @SafeVarargs
    private static Predicate like(CriteriaBuilder cb, String keywords, Expression<String>... fields) {
        // Null or blank keywords add no condition; the null return tells restrict() to skip the
        // extra predicate.
        if (keywords == null || keywords.isBlank()) {
            return null;
        }
        // Case-insensitive contains-match: "Ann" becomes %ann%, and each field is lower-cased
        // before comparing. A % or _ in the keywords acts as a LIKE wildcard.
        String pattern = "%" + keywords.toLowerCase(Locale.ROOT) + "%";
        List<Predicate> matches = new ArrayList<>();
        for (Expression<String> field : fields) {
            matches.add(cb.like(cb.lower(field), pattern));
        }
        // The field predicates are ORed, so a match on any one field is enough.
        return cb.or(matches.toArray(new Predicate[0]));
    }

    private static String field(String sortField) {
        return sortField == null ? "username" : sortField;
    }

    // ----- query helpers

    private EntityManager em() {
        // Opens lazily, so every public method works without a prior open(). The EntityManager
        // then stays bound until close().
        open();
        return current.get();
    }

    private <R> R write(Function<EntityManager, R> work) {
        EntityManager em = em();
        EntityTransaction tx = em.getTransaction();
        // own is decided once. A transaction that is already active, from prepare() or an outer
        // write, is joined and left to whoever began it.
        boolean own = !tx.isActive();
        if (own) {
            tx.begin();
        }
        try {
            R result = work.apply(em);
            if (own) {
                // Only an owned transaction is committed here; a joined one commits in close() or
                // in the outer write.
                tx.commit();
            }
            return result;
        } finally {
            // The transaction is still active here only when work or commit threw. The owned
            // transaction is then rolled back, and the exception propagates.
            if (own && tx.isActive()) {
                tx.rollback();
            }
        }
    }

    /**
     * Adapter for work that returns no result.
     */
    private void run(Consumer<EntityManager> work) {
        write(em -> {
            work.accept(em);
            return null;
        });
    }

    private static void save(EntityManager em, Object entity) {
        // A managed entity needs nothing more: its changes go out at flush or commit.
        if (em.contains(entity)) {
            return;
        }
        // Every saved object must be a ManagedEntity, or the cast throws ClassCastException. Its
        // id must already be set: an unknown id inserts a new row, and a known one copies the
        // detached state onto the stored row.
        if (em.find(entity.getClass(), ((ManagedEntity) entity).id) == null) {
            em.persist(entity);
        } else {
            // merge returns a managed copy, which is discarded here; the object passed in stays
            // detached.
            em.merge(entity);
        }
    }

    // Log entries outlive what they name: clear their links to an entity that is deleted.
    private static void unlinkLogs(EntityManager em, Object entity) {
        for (Class<?> log : List.of(UserLog.class, AdminLog.class)) {
            // The metamodel lists each log's single-valued attributes, and those whose Java type
            // equals the entity's runtime class are links to it. Deleting a Phone, for example,
            // runs update UserLog l set l.phone = null where l.phone = ?1.
            for (SingularAttribute<?, ?> link : em.getMetamodel().entity(log).getSingularAttributes()) {
                if (link.getJavaType() == entity.getClass()) {
                    String field = "l." + link.getName();
                    em.createQuery("update " + log.getSimpleName() + " l set " + field + " = null where " + field
                            + " = ?1").setParameter(1, entity).executeUpdate();
                }
            }
        }
    }

    private int nextSequence(Class<?> log) {
        // max over an empty table is null: no logs gives 1, and a greatest sequence of 41 gives
        // 42.
        Integer last = query(Integer.class, "select max(l.sequence) from " + log.getSimpleName() + " l").getSingleResult();
        return last == null ? 1 : last + 1;
    }

    private void keepNewest(Class<?> log, int count) {
        String name = log.getSimpleName();
        // Skips the count newest sequences, reads the next one, then deletes it and everything
        // older. With count 100 and sequences 1 to 250, the 101st newest is 150, so 1 to 150 go
        // and 100 remain. With count rows or fewer nothing is found or deleted; count 0 deletes
        // all, and a negative count makes setFirstResult throw.
        query(Integer.class, "select l.sequence from " + name + " l order by l.sequence desc")
                .setFirstResult(count).setMaxResults(1).getResultStream().findFirst()
                .ifPresent(oldest -> update("delete from " + name + " l where l.sequence <= ?1", oldest));
    }

    /** A null id finds nothing. */
    private <T> T find(Class<T> type, String id) {
        // EntityManager.find rejects a null id with IllegalArgumentException, so the check returns
        // null instead.
        return id == null ? null : em().find(type, id);
    }

    /** The single row of a settings table; a fresh install gets it here, once. */
    private <T> T single(Class<T> type) {
        String jpql = "select e from " + type.getSimpleName() + " e";
        // Fast path without the lock once the row exists.
        T row = one(type, jpql);
        if (row == null) {
            // The class-wide lock and the second read keep two threads of this JVM from inserting
            // the row twice. The lock is reentrant, so create() may call getSettings() and enter
            // single() again.
            synchronized (JpaLogStore.class) {
                row = one(type, jpql);
                if (row == null) {
                    // in a transaction of its own: every thread finds the row from then on
                    ManagedEntity created = create(type);
                    // A separate EntityManager with its own committed transaction writes the row
                    // even if the thread's own transaction later rolls back. The thread's
                    // EntityManager then reads it back by query.
                    EntityManager em = factory.createEntityManager();
                    try {
                        em.getTransaction().begin();
                        if (created instanceof OrganizationPolicy policy) {
                            // The policy's settings are persisted first, in the same transaction
                            // as the policy that holds them.
                            em.persist(policy.policySettings);
                        }
                        em.persist(created);
                        em.getTransaction().commit();
                    } finally {
                        em.close();
                    }
                    // Reread through the thread's EntityManager, so callers get an instance
                    // managed there rather than one from the closed EntityManager.
                    row = one(type, jpql);
                }
            }
        }
        return row;
    }

    // A new settings row: values for the fields its callers unbox, switch on or compare; features start off.
    private ManagedEntity create(Class<?> type) {
        ManagedEntity row;
        if (type == Settings.class) {
            Settings settings = new Settings();
            // The JVM's default time zone becomes the stored one; the organization policy's time
            // policy later copies it.
            settings.timeZone = TimeZone.getDefault().getID();
            settings.logRetentionPolicy = Settings.LogRetentionPolicy.DAYS_90;
            settings.smtpEnabled = false;
            settings.userLanguageTag = Locale.ENGLISH.toLanguageTag();
            settings.maxFailedLoginAttempts = 5;
            settings.failedLoginAttemptsTimeoutMinutes = 15;
            row = settings;
        } else if (type == AdministratorSettings.class) {
            AdministratorSettings settings = new AdministratorSettings();
            settings.isEnabled = false;
            row = settings;
        } else if (type == OrganizationSettings.class) {
            OrganizationSettings settings = new OrganizationSettings();
            // The organization API key is generated from the random byte source.
            settings.apiKey = Credentials.generateApiKey(random);
            row = settings;
        } else if (type == OrganizationPolicy.class) {
            // as PolicyResource stores a policy whose features are off
            PolicySettings settings = new PolicySettings(IdGenerator.generateId(random), Instant.now());
            settings.authenticationClientTimeoutInSeconds = PolicySettings.DEFAULT_AUTHENTICATION_CLIENT_TIMEOUT_IN_SECONDS;
            settings.iframeLogoType = PolicySettings.IframeLogoType.DEFAULT;
            // The default locales become language tags, sorted and comma-joined: French and
            // English would give "en,fr".
            settings.iframeLocaleLanguageTags = PolicySettings.DEFAULT_IFRAME_LOCALES.stream().map(Locale::toLanguageTag)
                    .sorted().collect(Collectors.joining(","));
            settings.geoLocationNoStatementMatchEffect = PolicySettings.PolicyEffect.DENY;
            settings.geoLocationUnknownEffect = PolicySettings.PolicyEffect.DENY;
            settings.geoVelocityMaxVelocity = PolicySettings.GeoVelocity.VELOCITY_500;
            settings.geoVelocityMaxVelocityUnit = PolicySettings.GeoVelocityUnit.MPH;
            settings.geoVelocityMaxVelocityEffect = PolicySettings.PolicyEffect.DENY;
            settings.geoVelocityUnknownEffect = PolicySettings.PolicyEffect.DENY;
            // getSettings() may create the Settings row itself, re-entering single() under the
            // lock already held.
            settings.timePolicyTimeZone = getSettings().timeZone;
            settings.timePolicyNoStatementMatchEffect = PolicySettings.PolicyEffect.DENY;
            OrganizationPolicy policy = new OrganizationPolicy();
            policy.policySettings = settings;
            row = policy;
        } else if (type == EnrollmentPortalSettings.class) {
            EnrollmentPortalSettings settings = new EnrollmentPortalSettings();
            settings.expirationInDays = EnrollmentPortalSettings.ExpirationInDays.DAYS_7;
            settings.httpScheme = EnrollmentPortalSettings.HttpSchemes.HTTPS;
            settings.httpPort = 443;
            row = settings;
        } else {
            // Every other type gets a plain U2FTokenSettings. Among the single() calls in this
            // class, only U2FTokenSettings reaches this branch.
            row = new U2FTokenSettings();
        }
        // The id and creation time are set for every kind of row, after the type-specific fields.
        row.id = IdGenerator.generateId(random);
        row.tsCreated = Instant.now().toEpochMilli();
        return row;
    }

    private <T> TypedQuery<T> query(Class<T> type, String jpql, Object... values) {
        return bind(em().createQuery(jpql, type), values);
    }

    private <T> T one(Class<T> type, String jpql, Object... values) {
        // setMaxResults(1) fetches at most one row, and a miss gives null rather than
        // NoResultException. With several matches, the query's order decides which row is
        // returned.
        return query(type, jpql, values).setMaxResults(1).getResultStream().findFirst().orElse(null);
    }

    private <T> List<T> all(Class<T> type, String jpql, Object... values) {
        return query(type, jpql, values).getResultList();
    }

    private long count(String jpql, Object... values) {
        // A count query always returns one row, so an empty table gives 0 rather than an
        // exception.
        return query(Long.class, jpql, values).getSingleResult();
    }

    private int update(String jpql, Object... values) {
        // Bulk JPQL through write() returns the affected row count. It does not update managed
        // objects already loaded on this thread.
        return write(em -> bind(em.createQuery(jpql), values).executeUpdate());
    }

    private static <Q extends Query> Q bind(Q query, Object... values) {
        for (int i = 0; i < values.length; i++) {
            // Positional parameters are 1-based: values[0] binds ?1 and values[1] binds ?2.
            query.setParameter(i + 1, values[i]);
        }
        return query;
    }

    private static <T> List<T> page(TypedQuery<T> query, int page, int size) {
        // page is 1-based: page 3 with size 20 starts at row 40. Page 0, page 1 and negative pages
        // all start at row 0.
        return query.setFirstResult(Math.max(page - 1, 0) * size).setMaxResults(size).getResultList();
    }

    private <T> TypedQuery<T> search(Class<T> type, Where<T> where, String field, String order) {
        CriteriaBuilder cb = em().getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(type);
        Root<T> root = query.from(type);
        restrict(cb, query, root, where);
        Path<?> path = root;
        // A dotted field walks the path: "user.username" becomes root.get("user").get("username").
        for (String part : field.split("\\.")) {
            path = path.get(part);
        }
        // Only "desc", in any case, sorts descending; null or any other value sorts ascending.
        query.select(root).orderBy("desc".equalsIgnoreCase(order) ? cb.desc(path) : cb.asc(path));
        return em().createQuery(query);
    }

    private <T> long tally(Class<T> type, Where<T> where) {
        CriteriaBuilder cb = em().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<T> root = query.from(type);
        restrict(cb, query, root, where);
        // Counts through the same restrict() step as search(), so a tally and the pages of the
        // same Where agree.
        return em().createQuery(query.select(cb.count(root))).getSingleResult();
    }

    private static <T> void restrict(CriteriaBuilder cb, CriteriaQuery<?> query, Root<T> root, Where<T> where) {
        QueryFilterBuilder filter = QueryFilterBuilder.of(cb, query, root);
        Predicate extra = where.build(cb, root, filter);
        // apply() must run before getRestriction(), so the extra predicate is ANDed with what the
        // builder installed. A second where() call replaces the restriction rather than adding to
        // it.
        filter.apply();
        if (extra != null) {
            query.where(cb.and(query.getRestriction(), extra));
        }
    }
}
