/*
 * Builds mail sessions. Each openSession call passes its host, port, transport, credentials,
 * STARTTLS flag and trusted certificates unchanged to a new JakartaMailSession. No state is kept
 * between calls.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Settings;

import java.security.cert.X509Certificate;
import java.util.List;

public class JakartaMailSessionFactory implements SmtpSessionFactory {

    @Override
    public SmtpSession openSession(String mailHostname, Integer mailPort, Settings.SmtpTransport transport,
                                   String mailUsername, String mailPassword, boolean requireStartTls,
                                   List<X509Certificate> trustedCertificates) {
        return new JakartaMailSession(mailHostname, mailPort, transport, mailUsername, mailPassword,
                requireStartTls, trustedCertificates);
    }
}
