package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.SmtpChecks;
import com.zenmetor.managed.app.web.dto.groups.SmtpConfigChecks;
import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.validation.ValidPort;
import com.zenmetor.managed.validation.ValidSmtpConfig;
import com.zenmetor.managed.validation.ValidSmtpSettings;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * The two class-level checks sit in separate groups, so each runs only when its own group is
 * requested.
 */
@ValidSmtpSettings(groups = SmtpChecks.class)
@ValidSmtpConfig(groups = SmtpConfigChecks.class)
public class EmailSettings2 implements Form {

        /**
         * Has no constraint, so it may arrive as null.
         */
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
         * These defaults stay in place when the fields are absent from the JSON.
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
}
