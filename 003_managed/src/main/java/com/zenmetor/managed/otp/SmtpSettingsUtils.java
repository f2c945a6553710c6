/*
 * Reads SMTP trust options from Settings: whether system certificates are used (true when the
 * setting is unset), and the extra certificates kept in a single text field.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.certificates.CertificateParser;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class SmtpSettingsUtils {
    private SmtpSettingsUtils() {
        throw new AssertionError();
    }

    public static boolean smtpUseSystemCertificates(Settings settings) {
        return settings.smtpUseSystemCertificates != null ? settings.smtpUseSystemCertificates : true;
    }

    public static List<X509Certificate> smtpCertificates(Settings settings) {
        if (settings.smtpCertificates == null) {
            return List.of();
        }
        CertificateParser parser = new CertificateParser();
        // Each non-blank line is parsed on its own, so every certificate must sit on one line. A
        // parsed result that is not an X509Certificate fails the cast with ClassCastException.
        return Arrays.stream(settings.smtpCertificates.split("\n"))
                .filter((pem) -> !pem.isBlank())
                .map(parser::parse)
                .map(X509Certificate.class::cast)
                .collect(Collectors.toList());
    }
}
