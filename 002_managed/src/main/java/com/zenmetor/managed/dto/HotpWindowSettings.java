/*
 * Copies the stored HOTP look-ahead window from a Settings entity into a one-field DTO that
 * Jackson writes as events.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.Settings;

/**
 * The HOTP look-ahead window, the counter twin of {@link TotpSettings}.
 */
public class HotpWindowSettings implements Form {
    @JsonProperty
    public Integer events;

    public static HotpWindowSettings fromSettings(final Settings entity) {
        HotpWindowSettings dto = new HotpWindowSettings();
        // A null entity throws NullPointerException here.
        dto.events = entity.hotpLookAheadWindow;
        return dto;
    }
}
