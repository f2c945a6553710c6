/*
 * Validates email settings as a Bean Validation constraint, reporting each problem on its own
 * property instead of one generic message. Disabled settings pass at once. Otherwise the transport
 * must be present and parse. For the STARTTLS and SMTPS transports, the system-certificate flag
 * and certificate list must be set, each certificate must parse as PEM, and at least one trust
 * source is required. Message templates and property names come from a table built once, when the
 * class loads, from encoded string data.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.f.Settings.SmtpTransport;
import com.zenmetor.managed.certificates.PemReader;
import com.zenmetor.managed.dto.EmailSettings2;
import com.zenmetor.managed.validation.ValidSmtpSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.cert.CertificateException;
import java.util.Set;

public class SmtpSettingsValidator implements ConstraintValidator<ValidSmtpSettings, EmailSettings2> {
    @Override
    public boolean isValid(EmailSettings2 value, ConstraintValidatorContext context) {
        // Turns off the annotation's default message so that only the property-specific violations
        // added below are reported.
        context.disableDefaultConstraintViolation();

        if (!value.enabled) {
            return true;
        }

        // Records failures instead of returning early, so one validation pass reports every
        // problem in the object.
        boolean valid = true;

        SmtpTransport transport;
        if (value.transport == null) {
            context
                .buildConstraintViolationWithTemplate(messages[11])
                .addPropertyNode(messages[6])
                .addConstraintViolation();
            valid = false;
        } else {
            transport = SmtpTransport.fromString(value.transport);
            if (transport == null) {
                context
                    .buildConstraintViolationWithTemplate(messages[12])
                    .addPropertyNode(messages[2])
                    .addConstraintViolation();
                valid = false;
            }
        }

        // Parsed again outside the branches above; only a recognised TLS transport leads into the
        // certificate checks.
        transport = SmtpTransport.fromString(value.transport);
        if (transport == SmtpTransport.SMTP_STARTTLS || transport == SmtpTransport.SMTPS) {

            if (value.useSystemCertificates == null) {
                context
                    .buildConstraintViolationWithTemplate(messages[1])
                    .addPropertyNode(messages[4])
                    .addConstraintViolation();
                valid = false;
            }

            if (value.certificates == null) {
                context
                    .buildConstraintViolationWithTemplate(messages[3])
                    .addPropertyNode(messages[9])
                    .addConstraintViolation();
                valid = false;
            } else {
                // Each certificate that fails to parse adds its own violation, nested one level
                // below the certificate list property.
                for (String cert : value.certificates) {
                    if (!isValidX509PemCertificate(cert)) {
                        context
                            .buildConstraintViolationWithTemplate(messages[7])
                            .addPropertyNode(messages[10])
                            .addPropertyNode(messages[8])
                            .addConstraintViolation();
                        valid = false;
                    }
                }
            }

            // Either the system certificates or at least one custom certificate must be used
            if (Boolean.TRUE.equals(value.useSystemCertificates)) {
                // With system certificates explicitly enabled, an empty custom list is acceptable,
                // so the trust-source check below is skipped.
                return valid;
            }

            // Example: SMTPS with useSystemCertificates false and an empty list adds no
            // per-certificate errors. It reaches this check, which adds the same message on both
            // properties and returns false. A null flag also gets here.
            if (value.certificates == null || value.certificates.isEmpty()) {
                String template = messages[5];
                // Set.of throws IllegalArgumentException on duplicate elements, so the two table
                // entries must differ.
                Set.of(messages[0], messages[10]).forEach(property -> {
                    context
                        .buildConstraintViolationWithTemplate(template)
                        .addPropertyNode(property)
                        .addConstraintViolation();
                });
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Returns true only when PemReader parses the text without throwing. Null input and an
     * IllegalArgumentException or CertificateException count as invalid. Any other exception
     * propagates to the caller.
     */
    private static boolean isValidX509PemCertificate(String s) {
        try {
            if (s == null) {
                return false;
            }
            final PemReader cp = new PemReader();
            cp.parseCertificates(s);
            return true;
        } catch (IllegalArgumentException | CertificateException e) {
            return false;
        }
    }
    /**
     * The table of thirteen templates and property names that isValid indexes into, filled once in
     * the static initializer.
     */
    private static final String[] messages;
	static {
		final String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0015';
		int pos = -1;
		int key = 118;
		boolean lastPart = false;
		// Each pass takes chunkLength characters starting just after the current length character.
		// It XORs each one with key XOR a mask chosen by its position modulo 7 and stores the
		// result. The character right after the chunk gives the next chunk's length.
		while (true) {
			pos++;
			final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 60;
					break;
				case 1:
					mask = 126;
					break;
				case 2:
					mask = 32;
					break;
				case 3:
					mask = 83;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 64;
					break;
				default:
					mask = 64;
					break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			// Interning makes equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			// When the first block runs out, the loop restarts on a second block with a different
			// key. lastPart ends the loop after that block.
			if (lastPart) {
				break;
			}
			// continue with the second encoded block
			data = "";
			dataLength = data.length();
			chunkLength = '\u0015';
			pos = -1;
			key = 21;
			lastPart = true;
		}
		messages = decoded;
	}
}
