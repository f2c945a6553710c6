package com.zenmetor.managed.dto;

import com.zenmetor.managed.entity.Settings;

public class UsernameNormalization implements Dto {
    public boolean enabled;
    public static UsernameNormalization fromSettings(Settings entity) {
        UsernameNormalization dto = new UsernameNormalization();
        dto.enabled = entity.usernameNormalizationEnabled;
        return dto;
    }
}
