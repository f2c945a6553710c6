/*
 * Extends the LDAP connection type with certificate trust choices checked under LdapChecks:
 * whether to use the system certificates, and a list of PEM certificate strings.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.LdapChecks;
import com.zenmetor.managed.validation.ValidCertificate;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public class CertificateTrustConfig extends LdapConnectionType {

    @NotNull(message = "Uses system certificates is required", groups = LdapChecks.class)
    public Boolean useSystemCertificates = false;

    @NotNull(message = "Connection encryption certificates are required", groups = LdapChecks.class)
    public List<@ValidCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = LdapChecks.class) String> certificates = List.of();

    /**
     * Has no validation annotations, so it is not checked with the certificate strings.
     */
    public List<CertificateInfo> certificateObjects;

}
