package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Settings;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Factory that produces {@link SmtpSession} instances over a configured SMTP
 * relay.
 */
public interface SmtpSessionFactory {

    /**
     * Open a single SMTP session against the configured relay.
     */
    SmtpSession openSession(String mailHostname, Integer mailPort, Settings.SmtpTransport transport,
                            String mailUsername, String mailPassword, boolean requireStartTls,
                            List<X509Certificate> trustedCertificates);
}
