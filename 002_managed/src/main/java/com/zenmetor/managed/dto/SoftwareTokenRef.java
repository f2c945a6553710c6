package com.zenmetor.managed.dto;

import com.zenmetor.managed.entity.SoftwareToken;

public class SoftwareTokenRef implements Dto {
    public String id;
    public static SoftwareTokenRef fromSoftwareTokenEntity(final SoftwareToken entity) {
        SoftwareTokenRef dto = new SoftwareTokenRef();
        dto.id = entity.id;
        return dto;
    }
}
