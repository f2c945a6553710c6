/*
 * Builds WebAuthn settings from a U2FTokenSettings entity, copying the enabled flag and rpid and
 * splitting the semicolon-separated origins into an immutable list.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.managed.f.U2FTokenSettings;

import java.util.List;

public class WebAuthnSettings implements Form {
    public boolean isEnabled;
    @JsonInclude
    public List<String> origins;
    @JsonInclude
    public String rpid;
    public static WebAuthnSettings fromEntity(final U2FTokenSettings entity) {
        WebAuthnSettings dto = new WebAuthnSettings();
        dto.isEnabled = entity.isEnabled;
        // While the shared array is set, null origins give an empty list. Because split drops
        // trailing empty strings, "a;b;" yields [a, b].
        dto.origins = LdapConnectionType.getValues() != null ? (entity.origins == null ? List.of()
                : List.of(entity.origins.split(";"))) : List.of(entity.origins.split(";"));
        dto.rpid = entity.rpid;
        return dto;
    }
}
