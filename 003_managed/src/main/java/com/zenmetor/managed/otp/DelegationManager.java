/*
 * Manages who may act for a user under a DelegatedAccess record. getDelegates merges the directly
 * listed users with the members of listed groups, counting each source only when its flag is on.
 * It then removes the record's own user and sorts the rest by username. configure validates the
 * email and group name lists and resolves them through the repository; only after that does it
 * replace the record's users, groups and flags. Error messages come from the strings table that
 * the static initializer builds with decode.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.f.DelegatedAccess;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserGroup;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DelegationManager {
    private static final String[] strings;

    /**
     * Each call creates a new manager bound to the given repository, and the manager holds no
     * other state.
     */
    public static DelegationManager with(ManagedRepository databaseService) {
        return new DelegationManager(databaseService);
    }

    private final ManagedRepository databaseService;

    private DelegationManager(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * A null record yields an empty immutable list rather than null.
     */
    public List<User> getDelegates(DelegatedAccess access) {
        if (access == null) {
            return List.of();
        }
        // The LinkedHashSet drops a user who is reached both directly and through a group, going
        // by User equality.
        Set<User> users = new LinkedHashSet<>();
        if (access.usersEnabled) {
            users.addAll(access.users);
        }
        if (access.groupsEnabled) {
            for (UserGroup group : access.groups) {
                users.addAll(group.users);
            }
        }
        // Removing the record's own user after merging keeps that user out even when they belong
        // to a listed group.
        users.remove(access.user);
        return users.stream()
                .sorted(Comparator.comparing(user -> user.username))
                .toList();
    }

    public void configure(DelegatedAccess access, boolean usersEnabled, List<String> userIds, boolean groupsEnabled, List<String> groupNames) {
        Set<User> users = new LinkedHashSet<>();
        Set<UserGroup> groups = new LinkedHashSet<>();
        if (usersEnabled) {
            // At most 20 distinct emails are accepted. An unknown email, or one that resolves to
            // the record's own user, aborts with IllegalArgumentException.
            for (String email : distinctNames(userIds, 20, strings[6])) {
                User user = databaseService.findUserByEmail(email);
                if (user == null) {
                    throw new IllegalArgumentException(strings[1] + email);
                }
                if (user.equals(access.user)) {
                    throw new IllegalArgumentException(strings[8]);
                }
                users.add(user);
            }
        }
        // Group names are held to the same limit of 20, and an unknown name aborts the call.
        if (groupsEnabled) {
            for (String name : distinctNames(groupNames, 20, strings[2])) {
                UserGroup group = databaseService.findUserGroupByName(name);
                if (group == null) {
                    throw new IllegalArgumentException(strings[3] + name);
                }
                groups.add(group);
            }
        }
        // Every lookup and check runs before these writes, so a rejected call leaves the record as
        // it was. When a flag is false, its list ends up cleared.
        access.users.clear();
        access.users.addAll(users);
        access.groups.clear();
        access.groups.addAll(groups);
        access.usersEnabled = usersEnabled;
        access.groupsEnabled = groupsEnabled;
    }

    /**
     * Rejects a null list, checks each raw name, then trims and removes duplicates. The size limit
     * applies to the distinct set, so 25 entries that trim down to 20 distinct names pass.
     */
    private Set<String> distinctNames(List<String> names, int maxSize, String type) {
        if (names == null) {
            throw new IllegalArgumentException(strings[7] + type);
        }
        Set<String> distinct = new LinkedHashSet<>();
        for (String name : names) {
            // Length is measured before trimming, so a 126-character name with three surrounding
            // spaces (129 characters) is rejected.
            if (name == null || name.isBlank() || name.length() > 128) {
                throw new IllegalArgumentException(strings[0] + type);
            }
            distinct.add(name.trim());
        }
        if (distinct.size() > maxSize) {
            throw new IllegalArgumentException(strings[4] + maxSize + strings[5] + type);
        }
        return distinct;
    }

    // Each character is XOR-ed with the seed and a mask that depends on its position.
    private static String decode(String part, int seed) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 60;
                    break;
                case 4:
                    mask = 75;
                    break;
                case 5:
                    mask = 74;
                    break;
                default:
                    mask = 58;
                    break;
            }
            // With seed 30, index 0 is XOR-ed with 30 ^ 117 = 107.
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    static {
        // Nine entries are filled from two pools, decoded with seeds 30 and 79. count carries on
        // from the first loop into the second.
        String[] decoded = new String[9];
        int count = 0;
        String pool = "";
        int poolLength = "".length();
        int partLength = 18;
        int offset = -1;
        // Two pools, each holding parts back to back; each part after the first is preceded by its length.
        while (true) {
            offset++;
            decoded[count++] = decode(pool.substring(offset, offset + partLength), 30);
            if ((offset += partLength) < poolLength) {
                partLength = pool.charAt(offset);
                continue;
            }
            break;
        }
        pool = "";
        poolLength = "".length();
        partLength = 18;
        offset = -1;
        while (true) {
            offset++;
            decoded[count++] = decode(pool.substring(offset, offset + partLength), 79);
            if ((offset += partLength) < poolLength) {
                partLength = pool.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
