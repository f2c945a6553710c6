/*
 * Validates SMTP settings by opening a real connection with them rather than checking fields in
 * isolation. isValid settles the password and decides whether the transport is TLS-based and which
 * certificates to trust. It then asks SmtpSessionFactory for a session and tests it. The two
 * connection exceptions it catches become violations under nested property paths built from the
 * stored strings. The settings object passed in is modified along the way.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.audit.LicenseCauseException;
import com.zenmetor.managed.audit.LicenseFailureException;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.certificates.PemReader;
import com.zenmetor.managed.dto.EmailSettings2;
import com.zenmetor.managed.validation.ValidSmtpConfig;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SmtpConfigValidator
implements ConstraintValidator<ValidSmtpConfig, EmailSettings2> {
    private final SmtpSessionFactory emailService;
    private final Settings settings;
    /**
     * Nine strings from the static block, used in isValid as message prefixes and property-node
     * names.
     */
    private static final String[] messages;

    static {
        // decode the embedded strings, each stored after its length, from two encoded blocks
        String[] strings = new String[9];
        int count = 0;
        String source = "";
        int length = "".length();
        char segmentLength = '\b';
        int position = -1;
        int seed = 15;
        boolean lastSource = false;
        while (true) {
            ++position;
            char[] chars = source.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            boolean pending = chars.length <= 1;
            while (pending || index < chars.length) {
                int key;
                switch (index % 7) {
                    case 0: {
                        key = 16;
                        break;
                    }
                    case 1: {
                        key = 62;
                        break;
                    }
                    case 2: {
                        key = 94;
                        break;
                    }
                    case 3: {
                        key = 6;
                        break;
                    }
                    case 4: {
                        key = 44;
                        break;
                    }
                    case 5: {
                        key = 20;
                        break;
                    }
                    default: {
                        key = 28;
                    }
                }
                // Each character is XORed with a key picked by index modulo 7, combined with the
                // current seed, which differs between the two blocks.
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                ++index;
                pending = false;
            }
            strings[count++] = new String(chars).intern();
            if ((position += segmentLength) < length) {
                segmentLength = source.charAt(position);
                continue;
            }
            // After the first block is used up, source, length, segment length and seed are reset
            // for the second block. lastSource makes the next exhaustion end the loop.
            if (lastSource) {
                break;
            }
            source = "";
            length = "".length();
            segmentLength = '\t';
            position = -1;
            seed = 108;
            lastSource = true;
        }
        messages = strings;
    }

    /**
     * Needs constructor arguments, so it is registered with ValidatorFacade, whose
     * DelegatingValidatorFactory returns this instance instead of building one.
     */
    public SmtpConfigValidator(SmtpSessionFactory emailSender, Settings settings) {
        this.emailService = emailSender;
        this.settings = settings;
    }

    @Override
    public boolean isValid(EmailSettings2 emailSettings, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        boolean valid = true;
        int flag = ValidatorFacade.getFlag();
        // Runs before the try, so anything fromString throws for an unknown transport name escapes
        // isValid instead of becoming a violation.
        Settings.SmtpTransport transport = Settings.SmtpTransport.fromString(emailSettings.transport);
        try {
            // no password without a username; a missing password falls back to the stored one
            if (flag != 0) {
                // These writes change the caller's EmailSettings2, so the resolved password stays
                // on it after validation.
                if (emailSettings.username == null) {
                    emailSettings.password = null;
                } else if (emailSettings.password == null) {
                    emailSettings.password = this.settings.smtpPassword;
                }
            } else if (emailSettings.username == null) {
                emailSettings.password = this.settings.smtpPassword;
            }
            boolean useSystemCertificates = true;
            List certificates = List.of();
            // With the flag set, STARTTLS and SMTPS count as secure. Plain SMTP skips certificate
            // handling and connects with system certificates on and an empty certificate list.
            boolean secure = flag != 0
                    ? transport == Settings.SmtpTransport.SMTP_STARTTLS || transport == Settings.SmtpTransport.SMTPS
                    : transport == Settings.SmtpTransport.SMTP_STARTTLS;
            if (secure) {
                Boolean systemCertificates = emailSettings.useSystemCertificates;
                // A missing choice defaults to trusting the system certificates.
                if (flag != 0 && systemCertificates == null) {
                    useSystemCertificates = true;
                } else {
                    useSystemCertificates = systemCertificates;
                }
                if (flag == 0) {
                    return valid;
                }
                if (emailSettings.certificates != null) {
                    PemReader certificateParser2 = new PemReader();
                    // One entry may hold several PEM certificates, so the parsed lists are
                    // flattened into one. A CertificateException is rethrown as RuntimeException,
                    // which neither catch below handles, so it escapes isValid.
                    certificates = emailSettings.certificates.stream().map(certificate -> {
                        try {
                            return certificateParser2.parseCertificates(certificate);
                        }
                        catch (CertificateException certificateException) {
                            throw new RuntimeException(certificateException);
                        }
                    }).flatMap(Collection::stream).collect(Collectors.toList());
                }
            }
            // Only the connection test decides the result: if no exception is thrown, valid stays
            // true.
            this.emailService.openSession(emailSettings.host, emailSettings.port, transport, emailSettings.username, emailSettings.password, useSystemCertificates, certificates).testConnection();
        }
        catch (LicenseFailureException mailException) {
            valid = false;
            String message = mailException.getMessage();
            String[] texts = SmtpConfigValidator.messages;
            // Chained addPropertyNode calls nest the nodes: the violation lands under messages[0]
            // then messages[6], with messages[4] followed by the exception text as its message.
            context.buildConstraintViolationWithTemplate(texts[4] + message).addPropertyNode(texts[0]).addPropertyNode(texts[6]).addConstraintViolation();
        }
        catch (LicenseCauseException mailConfigurationException) {
            valid = false;
            String message = mailConfigurationException.getMessage();
            String[] texts = SmtpConfigValidator.messages;
            String template = texts[5] + message;
            context.buildConstraintViolationWithTemplate(template).addPropertyNode(texts[3]).addPropertyNode(texts[1]).addPropertyNode(texts[7]).addConstraintViolation();
            // Example with the flag set: SMTPS gives three violations, at the messages[3]/[1]/[7]
            // path, at messages[8] and at messages[2]. Plain SMTP returns after the first.
            if (flag != 0) {
                if (transport != Settings.SmtpTransport.SMTP_STARTTLS && transport != Settings.SmtpTransport.SMTPS) {
                    return valid;
                }
                context.buildConstraintViolationWithTemplate(template).addPropertyNode(SmtpConfigValidator.messages[8]).addConstraintViolation();
            }
            context.buildConstraintViolationWithTemplate(template).addPropertyNode(SmtpConfigValidator.messages[2]).addConstraintViolation();
        }
        return valid;
    }
}
