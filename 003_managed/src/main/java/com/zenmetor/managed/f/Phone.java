/*
 * Persists a named phone number that up to a declared number of users can share through a join
 * table. It gives a masked display form of the number.
 */
package com.zenmetor.managed.f;

import com.zenmetor.managed.otp.PhoneManager;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;

import java.time.Instant;
import java.util.Set;

@Entity
public class Phone extends ManagedEntity {

    /**
     * Both caps are declared for callers; the users set is not checked against MAX_USERS_COUNT
     * here.
     */
    public static final int MAX_PHONES_COUNT = 10000;
    public static final int MAX_USERS_COUNT = 20;

    @ManyToMany
    @JoinTable(
        name = "Phone_User",
        joinColumns = @JoinColumn(name = "phone_id"),
        inverseJoinColumns = @JoinColumn(name = "user_id")
    )
    public Set<User> users;

    public String name;
    public String number;

    public Phone() {
    }

    public Phone(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    /**
     * Formats the number internationally, then scans from the end. The last four digits are kept,
     * every earlier digit becomes '#', and non-digit characters stay. For example, a formatted "+1
     * 555 123 4567" becomes "+# ### ### 4567".
     */
    public String getRedactedNumber() {
        String phone = PhoneManager.formatPhoneNumberInternational(number);
        char[] chars = phone.toCharArray();
        int redactedCount = 0;
        for (int i = chars.length - 1; i >= 0; i--) {
            if (Character.isDigit(chars[i])) {
                if (redactedCount < 4) {
                    redactedCount++;
                } else {
                    chars[i] = '#';
                }
            }
        }
        return new String(chars);
    }

}
