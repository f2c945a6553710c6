/*
 * Exposes the token drift tolerance from Settings as timeSteps, which Jackson serializes through
 * @JsonProperty.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.Settings;

public class TotpSettings implements Form {
    @JsonProperty
    public Integer timeSteps;

    public static TotpSettings fromSettings(final Settings entity) {
        TotpSettings dto = new TotpSettings();
        // An unset drift tolerance falls back to 10 time steps
        dto.timeSteps = LdapConnectionType.getValues() != null ? (entity.tokenDriftTolerance == null ? 10 : entity.tokenDriftTolerance) : entity.tokenDriftTolerance;
        return dto;
    }
}
