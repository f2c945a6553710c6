/*
 * Persists a user account with its state, login tracking, aliases and group membership, plus the
 * inverse sides of its token, grid, bypass code and phone relations. A static block builds a
 * format string once, at class load. getRedactedEmail splits the email, masks characters in the
 * first part and fills both parts into that format.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.time.Instant;
import java.util.Set;

@Entity
public class User extends ManagedEntity {

    public static final int MAX_RETRY_COUNT = 5;
    public static final int MAX_PHONES_COUNT = 10;

    public String username;
    public String email;
    public String name;
    @Enumerated(EnumType.STRING)
    public State state;
    public int retryCount;
    public long tsLastLogin;
    /**
     * mappedBy makes UserGroup.users the owning side, so membership is saved only through that
     * set; changing this set alone does not update the join table.
     */
    @ManyToMany(mappedBy = "users")
    public Set<UserGroup> groups;

    public String alias1;
    public String alias2;
    public String alias3;

    public String locLastLogin;

    /**
     * Each mappedBy relation is read-only from this side, because the link is held by the user
     * field of the token, grid, code or phone entity.
     */
    @OneToOne(mappedBy = "user")
    public HardwareToken hardwareToken;
    @OneToOne(mappedBy = "user")
    public SoftwareToken softwareToken;
    @OneToOne(mappedBy = "user")
    public PasscodeGrid passcodeGrid;
    @OneToOne(mappedBy = "user")
    public U2FToken u2fToken;
    @OneToMany(mappedBy = "user")
    public Set<BypassCode> bypassCodes;
    @ManyToMany(mappedBy = "users")
    public Set<Phone> phones;

    public User() { }

    public User(String id, Instant now) {
        super(id, now);
    }

    /**
     * Set once by the static block below and interned; getRedactedEmail passes it to String.format
     * with two arguments.
     */
    private final static String redactedEmailFormat;

    // Decodes the format string by XOR-ing each character with a position-dependent key
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 7;
                    break;
                case 4:
                    key = 112;
                    break;
                case 5:
                    key = 84;
                    break;
                default:
                    key = 112;
                    break;
            }
            // Each character is XOR-ed with 33 XOR a key chosen by its index modulo 7, so the key
            // pattern repeats every seven characters.
            chars[index] = (char) (chars[index] ^ (33 ^ key));
            index++;
        } while (index < chars.length);
        redactedEmailFormat = new String(chars).intern();
    }

    public String getRedactedEmail() {
        String[] twoGroups = email.split("", 2);
        // This is 118 after Settings' static block unless it was changed. Non-zero lets the loop
        // mask the whole range, while 0 stops it after the first masked character.
        int flag = Settings.getInitFlag();

        char[] redactedChars = twoGroups[0].toCharArray();

        // Mask the middle of the first part, keeping up to two characters at each end.
        int half = redactedChars.length / 2 + 1;
        // For a first part of 10 characters, half is 6, remaining is 4, keptAtEnd is 2, the start
        // is 2 and the end is 8, so indices 2 to 7 are masked.
        int remaining = redactedChars.length - half;
        int keptAtEnd = Math.min(2, remaining / 2);
        // Short inputs still mask something. With 3 characters, keptAtEnd is 0, the start is 1 and
        // the end is 3, so indices 1 and 2 are masked. With 1 character, index 0 is masked.
        int redactedCharsStart = Math.min(2, remaining - keptAtEnd);
        int redactedCharsEnd = redactedChars.length - keptAtEnd;

        for (int i = redactedCharsStart; i < redactedCharsEnd; ++i) {
            redactedChars[i] = '•';
            if (flag == 0) {
                break;
            }
        }

        // Combines the masked first part with the unchanged second part through the format built
        // in the static block.
        return String.format(redactedEmailFormat, new String(redactedChars), twoGroups[1]);
    }

    public enum State {
        ACTIVE,
        INACTIVE,
        PENDING,
        SUSPENDED,
        REVOKED;

        public static State fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

}
