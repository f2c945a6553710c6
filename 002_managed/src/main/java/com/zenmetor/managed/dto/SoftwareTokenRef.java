/*
 * Form exposing only a software token's id, filled by copying it from a SoftwareToken entity,
 * which must be non-null.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.SoftwareToken;

public class SoftwareTokenRef implements Form {
    public String id;
    public static SoftwareTokenRef fromSoftwareTokenEntity(final SoftwareToken entity) {
        SoftwareTokenRef dto = new SoftwareTokenRef();
        dto.id = entity.id;
        return dto;
    }
}
