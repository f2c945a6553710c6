/*
 * Runs a live directory check only when the portal and its first-factor login are both on;
 * otherwise it passes without touching anything. Before the client options are derived, the form
 * is written into the settings object held by the validator, so that shared object keeps the
 * submitted values afterwards. A failed search bind or a LicenseLoadException each yield one
 * violation per leaf field of the relevant form section, found with FieldPaths.
 */
package com.zenmetor.managed.app.api.dto.validation;

import com.zenmetor.managed.api.util.validation.FieldPaths;
import com.zenmetor.managed.audit.ConnectionConfig;
import com.zenmetor.managed.audit.ConnectionFactory;
import com.zenmetor.managed.audit.DirectoryConnection;
import com.zenmetor.managed.audit.LicenseLoadException;
import com.zenmetor.managed.dto.EnrollmentPortalConfig;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.otp.LdapOptionsMapper;
import com.zenmetor.managed.validation.ValidLdapEnrollment;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Connection test of the enrollment portal's LDAP directory, the twin of
 * validation2.LdapSettingsValidator: the form is copied onto the settings, a client is connected
 * and the search bind is tried.
 */
public class EnrollmentPortalValidator implements ConstraintValidator<ValidLdapEnrollment, EnrollmentPortalConfig> {

    private final EnrollmentPortalSettings enrollmentPortalSettings;
    private final ConnectionFactory ldapService;

    public EnrollmentPortalValidator(EnrollmentPortalSettings enrollmentPortalSettings, ConnectionFactory ldapService) {
        this.enrollmentPortalSettings = enrollmentPortalSettings;
        this.ldapService = ldapService;
    }

    @Override
    public boolean isValid(EnrollmentPortalConfig config, ConstraintValidatorContext context) {
        if (!config.enabled || !config.firstFactorAuthenticationEnabled) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        // This must come before the mapping below, which reads only the settings object and not
        // the form.
        config.updateEnrollmentPortalSettings(enrollmentPortalSettings);
        final ConnectionConfig options = LdapOptionsMapper.toLdapClientOptions(enrollmentPortalSettings);
        // Try-with-resources closes the client on every path, including the early return after a
        // failed bind.
        try (final DirectoryConnection ldapClient = ldapService.connect(options)) {
            if (!ldapClient.isBound()) {
                // Every leaf path under ldap.search.bind gets the same message, so each bind field
                // is marked; a null bind section yields just the prefix path.
                FieldPaths.getNestedFields("ldap.search.bind", config.ldap.search.bind).forEach(p ->
                        context.buildConstraintViolationWithTemplate("Search bind failed").addPropertyNode(p).addConstraintViolation());
                return false;
            }
        } catch (LicenseLoadException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing, and escaping keeps the server's text literal in the template.
            final String message = String.format("Cannot connect to LDAP server: %s", escapeMessageParameter(String.valueOf(e.getMessage())));
            FieldPaths.getNestedFields("ldap.connection", config.ldap.connection).forEach(p ->
                    context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation());
            return false;
        }
        return true;
    }

    private static String escapeMessageParameter(String value) {
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
