/*
 * Form copying the usernameNormalizationEnabled flag from Settings into enabled; the entity must
 * be non-null.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.Settings;

public class UsernameNormalization implements Form {
    public boolean enabled;
    public static UsernameNormalization fromSettings(Settings entity) {
        UsernameNormalization dto = new UsernameNormalization();
        dto.enabled = entity.usernameNormalizationEnabled;
        return dto;
    }
}
