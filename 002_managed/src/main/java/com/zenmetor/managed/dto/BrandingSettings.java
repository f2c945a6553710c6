/*
 * Holds the branding form, made of a display name and a logo file reference, checked under
 * BrandingChecks by field rules and one class-level rule.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.BrandingChecks;
import com.zenmetor.managed.validation.MimeType;
import com.zenmetor.managed.app.web.dto.validation.ValidBrandingSettings;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@ValidBrandingSettings(groups = BrandingChecks.class)
public class BrandingSettings implements Form {
    @NotBlank(message = "Name is required", groups = BrandingChecks.class)
    @Size(max = 128, message = "Name must be between 1 and 128 characters long", groups = BrandingChecks.class)
    public String name;

    /**
     * No NotNull sits on this field, so whether a missing logo passes depends on the MimeType
     * constraint alone.
     */
    @MimeType(groups = BrandingChecks.class)
    public String logoFile;
}
