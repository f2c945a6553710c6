/*
 * Binds the SMTP settings form, checked field by field under SmtpChecks and as a whole by two
 * class-level rules in separate groups. fromSettingsEntity builds the form from stored Settings:
 * it reads the SMTP certificates once and derives both the PEM strings and the display objects
 * from that single list, so the two lists keep the same length and order.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.SmtpChecks;
import com.zenmetor.managed.app.web.dto.groups.SmtpConfigChecks;
import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.validation.ValidPort;
import com.zenmetor.managed.validation.ValidSmtpConfig;
import com.zenmetor.managed.validation.ValidSmtpSettings;

import jakarta.validation.constraints.NotNull;

import com.zenmetor.managed.certificates.PemWriter;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.otp.SmtpSettingsUtils;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

/**
 * The two class-level rules sit in different groups, so a caller chooses between checking the
 * settings alone or also the full configuration by picking which group to validate.
 */
@ValidSmtpSettings(groups = SmtpChecks.class)
@ValidSmtpConfig(groups = SmtpConfigChecks.class)
public class EmailSettings2 implements Form {

        public Boolean enabled;

        @NotNull(message = "Host is required", groups = SmtpChecks.class)
        @ValidHost(message = "Host must be a valid hostname or IPv4 address", groups = SmtpChecks.class)
        public String host;

        @ValidPort(message = "Port must be a valid number", groups = SmtpChecks.class)
        public Integer port;

        public String username;
        public String password;

        @NotNull(message = "Transport is required", groups = SmtpChecks.class)
        public String transport;

        /**
         * These three certificate fields carry no constraints; when a request omits them,
         * useSystemCertificates stays false and certificates stays an empty list.
         */
        public Boolean useSystemCertificates = false;
        public List<String> certificates = List.of();
        public List<CertificateInfo> certificateObjects;

        @NotNull(message = "From Address is required", groups = SmtpChecks.class)
        @jakarta.validation.constraints.Email(message = "Invalid From email address", groups = SmtpChecks.class)
        public String fromAddress;

        @NotNull(message = "Reply To Address is required", groups = SmtpChecks.class)
        @jakarta.validation.constraints.Email(message = "Invalid Reply To email address", groups = SmtpChecks.class)
        public String replyToAddress;

        /**
         * The stored SMTP settings as the form shows them; the password is not sent back.
         */
        public static EmailSettings2 fromSettingsEntity(final Settings settings, final Instant now, final TimeZone timeZone) {
                final EmailSettings2 dto = new EmailSettings2();
                // Read once and reused for both derived lists below, so certificates[i] and
                // certificateObjects[i] describe the same certificate.
                final List<X509Certificate> certificates = SmtpSettingsUtils.smtpCertificates(settings);
                dto.enabled = settings.smtpEnabled;
                dto.host = settings.smtpHost;
                dto.port = settings.smtpPort;
                dto.username = settings.smtpUsername;
                // The transport enum is sent as its constant name; a missing transport stays null
                // instead of throwing.
                dto.transport = settings.smtpTransport == null ? null : settings.smtpTransport.name();
                dto.useSystemCertificates = SmtpSettingsUtils.smtpUseSystemCertificates(settings);
                // A new PemWriter is created for each certificate, and each certificate becomes
                // one PEM string.
                dto.certificates = certificates.stream().map(c -> new PemWriter().encodeCertificate(c)).toList();
                // now and timeZone are passed through so each entry's display data is worked out
                // against the caller's clock and zone.
                dto.certificateObjects = certificates.stream().map(c -> CertificateInfo.fromX509Certificate(c, now, timeZone)).toList();
                dto.fromAddress = settings.smtpFromAddress;
                dto.replyToAddress = settings.smtpReplyToAddress;
                return dto;
        }
}
