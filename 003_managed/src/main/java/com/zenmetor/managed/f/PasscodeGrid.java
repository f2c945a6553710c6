/*
 * Stores a user's passcode grid with its serial number, grid contents and optional expiration, and
 * gives a masked form of the serial.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class PasscodeGrid extends ManagedEntity {

    @OneToOne
    public User user;

    public String serialNumber;
    public String grid;
    public Long tsExpiration;

    /**
     * Replaces the first seven characters with bullets; for example, "1234567890" becomes seven
     * bullets followed by "890". The serial must have at least seven characters.
     */
    public String getRedactedSerialNumber() {
        char[] chars = serialNumber.toCharArray();
        int length = 7;
        for (int i = 0; i < length; i++) {
            chars[i] = '\u2022';
        }
        return new String(chars);
    }

    public PasscodeGrid(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    public PasscodeGrid() {
    }

}
