/*
 * Summarizes a U2F token as its id plus user details, which UserDetails builds from the token's
 * user using the given current time and time zone.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.U2FToken;

import java.time.Instant;
import java.util.TimeZone;

public class U2FTokenSummary implements Form {
    public String id;
    public UserDetails user;
    public static U2FTokenSummary fromU2FTokenEntity(final U2FToken entity, final Instant currentTime, final TimeZone timeZone) {
        U2FTokenSummary dto = new U2FTokenSummary();
        dto.id = entity.id;
        dto.user = UserDetails.fromUserEntity(entity.user, currentTime, timeZone);
        return dto;
    }
}
