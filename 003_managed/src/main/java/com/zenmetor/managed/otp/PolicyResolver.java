/*
 * Finds the policy settings that apply to a request by falling back from a user's group policy, to
 * the application's policy, to the organization-wide policy. Instances only wrap a repository, are
 * created through with(), and query the repository on every call without caching. The three
 * getPolicySettings overloads call one another in that order, so every fallback ends at the
 * organization policy.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.ApplicationPolicy;
import com.zenmetor.managed.f.OrganizationPolicy;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserGroupPolicy;

import java.util.List;
import java.util.Set;

public class PolicyResolver {
    private final ManagedRepository databaseService;
    /**
     * Message for the unchecked exception thrown when no organization settings exist; it is built
     * once in the static initializer.
     */
    private static final String errorMessage;
    static {
        // Decodes the error message.
        char[] charArray = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0: {
                    mask = 104;
                    break;
                }
                case 1: {
                    mask = 97;
                    break;
                }
                case 2: {
                    mask = 93;
                    break;
                }
                case 3: {
                    mask = 29;
                    break;
                }
                case 4: {
                    mask = 34;
                    break;
                }
                case 5: {
                    mask = 12;
                    break;
                }
                default: {
                    mask = 46;
                    break;
                }
            }
            charArray[index] = (char) (charArray[index] ^ (15 ^ mask));
            index++;
        } while (index < charArray.length);
        errorMessage = new String(charArray).intern();
    }

    private PolicyResolver(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    public static PolicyResolver with(ManagedRepository databaseService) {
        return new PolicyResolver(databaseService);
    }

    /**
     * Throws an unchecked exception if either the organization policy or its settings are missing,
     * which is where every fallback path fails.
     */
    public PolicySettings getPolicySettings() {
        OrganizationPolicy organizationPolicy = this.databaseService.getOrganizationPolicy();
        if (organizationPolicy == null || organizationPolicy.policySettings == null) {
            throw new RuntimeException(errorMessage);
        }
        return organizationPolicy.policySettings;
    }

    public PolicySettings getPolicySettings(Application application) {
        PolicySettings policySettings;
        ApplicationPolicy applicationPolicy = this.databaseService.findApplicationPolicyByApplication(application);
        if (applicationPolicy == null) {
            policySettings = this.getPolicySettings();
            return policySettings;
        }
        // An application policy takes full precedence: its settings are returned as they are, not
        // merged with the organization settings.
        policySettings = applicationPolicy.policy.policySettings;
        return policySettings;
    }

    public PolicySettings getPolicySettings(User user, Application application) {
        // Set.copyOf makes an immutable copy and throws NullPointerException if the group
        // collection holds a null element.
        Set groups = user.groups != null ? Set.copyOf(user.groups) : null;
        if (groups == null || groups.isEmpty()) {
            return this.getPolicySettings(application);
        }
        List<UserGroupPolicy> userGroupPolicies = this.databaseService.findUserGroupPoliciesByGroups(groups, application);
        if (userGroupPolicies.isEmpty()) {
            return this.getPolicySettings(application);
        }
        // When several group policies match, the first one in the repository's returned order
        // wins.
        return userGroupPolicies.get(0).policy.policySettings;
    }
}
