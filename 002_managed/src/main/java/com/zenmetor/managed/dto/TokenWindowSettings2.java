/*
 * Joins two one-time password window limits into one form, taking the time-step drift tolerance
 * from the TOTP settings and the event look-ahead from the HOTP settings.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.Settings;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class TokenWindowSettings2 implements Form {

    /**
     * These constraints name no group, so they run under the Default group; for example, 0 or 11
     * time steps fail.
     */
    @NotNull(message = "Drift tolerance is required")
    @Min(value = 1, message = "Must be at least 1 time step")
    @Max(value = 10, message = "Must be at most 10 time steps")
    public Integer timeSteps;

    @NotNull(message = "Look-ahead window is required")
    @Min(value = 1, message = "Must be at least 1 event")
    @Max(value = 100, message = "Must be at most 100 events")
    public Integer events;

    public static TokenWindowSettings2 fromSettings(final Settings settings) {
        final TokenWindowSettings2 dto = new TokenWindowSettings2();
        // Each value is read through its own settings DTO, not from raw Settings fields.
        dto.timeSteps = TotpSettings.fromSettings(settings).timeSteps;
        dto.events = HotpWindowSettings.fromSettings(settings).events;
        return dto;
    }
}
