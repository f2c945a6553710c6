/*
 * Validates an LDAP configuration as a whole. When it is enabled, the connection, search and group
 * sections must exist, and then the host, transport and bind inside whichever sections exist. Each
 * failed check adds a violation on its own property path through the shared check helper. Results
 * are ANDed without short-circuiting, so every problem is reported in one pass.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.CertificateConfig;
import com.zenmetor.managed.dto.CertificateConfigV2;
import com.zenmetor.managed.dto.LdapConfiguration;
import com.zenmetor.managed.dto.validation.ValidCertificateSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

/**
 * An enabled administrator LDAP form must hold every part that
 * {@link LdapConfiguration#updateAdministratorSettings} reads, and a TLS transport must either use the
 * system certificates or name its own.
 */
public class CertificateSettingsValidator implements ConstraintValidator<ValidCertificateSettings, LdapConfiguration> {

    @Override
    public boolean isValid(LdapConfiguration ldap, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        // A disabled configuration passes without any checks, even with every section null.
        if (!ldap.enabled) {
            return true;
        }
        // The non-short-circuit &= keeps every later check running after a failure, so all missing
        // parts are listed together.
        boolean valid = check(context, ldap.connection != null, "connection", "Connection settings are required");
        valid &= check(context, ldap.search != null, "search", "Search settings are required");
        valid &= check(context, ldap.groups != null, "groups", "Group settings are required");
        // Nested checks run only when their parent exists, which avoids dereferencing null; a
        // missing connection gives one violation, not three.
        if (ldap.connection != null) {
            valid &= check(context, ldap.connection.host != null, "connection.host", "Host is required");
            valid &= check(context, ldap.connection.transport != null, "connection.transport", "Connection encryption is required");
            // Both certificate config types follow the same rule; any other transport type, or a
            // null one, skips the certificate check.
            if (ldap.connection.transport instanceof CertificateConfig c) {
                valid &= checkCertificates(context, c.useSystemCertificates, c.certificates);
            } else if (ldap.connection.transport instanceof CertificateConfigV2 c) {
                valid &= checkCertificates(context, c.useSystemCertificates, c.certificates);
            }
        }
        if (ldap.search != null) {
            valid &= check(context, ldap.search.bind != null, "search.bind", "Bind settings are required");
        }
        return valid;
    }

    /**
     * Passes when system certificates are explicitly TRUE or at least one certificate is given; a
     * null flag counts as false, so null with an empty list fails.
     */
    private static boolean checkCertificates(ConstraintValidatorContext context, Boolean useSystemCertificates, List<String> certificates) {
        return check(context, Boolean.TRUE.equals(useSystemCertificates) || (certificates != null && !certificates.isEmpty()),
                "connection.transport.certificates", "Connection encryption certificates are required");
    }

    /**
     * Adds a violation at the given path only on failure and returns ok unchanged, so callers can
     * fold results with &=.
     */
    private static boolean check(ConstraintValidatorContext context, boolean ok, String field, String message) {
        if (!ok) {
            context.buildConstraintViolationWithTemplate(message).addPropertyNode(field).addConstraintViolation();
        }
        return ok;
    }
}
