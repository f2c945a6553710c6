/*
 * LDAP transport settings with the same fields and rules as CertificateConfig: a
 * system-certificates switch, PEM certificate strings each checked by ValidCertificate under
 * LdapValidationGroup, and unvalidated certificateObjects.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.LdapValidationGroup;
import com.zenmetor.managed.validation.ValidCertificate;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public class CertificateConfigV2 extends LdapTransport {

    @NotNull(message = "Uses system certificates is required", groups=LdapValidationGroup.class)
    public Boolean useSystemCertificates = false;

    /**
     * The defaults of false and an empty list mean NotNull fails only when null is set explicitly.
     */
    @NotNull(message = "Connection encryption certificates are required", groups=LdapValidationGroup.class)
    public List<@ValidCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = LdapValidationGroup.class) String> certificates = List.of();

    public List<CertificateInfo> certificateObjects;

}
