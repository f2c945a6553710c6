/*
 * Sends a user an email with a one-time enrollment portal link, and records that it was sent.
 * Suspended users are skipped, and revoked or inactive users go through UserService.pendUser
 * first. Then a fresh code replaces any stored enrollment, and the URL is built from the portal
 * settings. A new enrollment record is sent through an SMTP session, user and admin audit events
 * follow, and the record is persisted last. URL fragments, the body placeholder and the error
 * message come from a four-entry string table built once in the static initializer.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.LicenseCauseException;
import com.zenmetor.managed.audit.LicenseFailureException;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserEnrollment;
import com.zenmetor.managed.f.UserLog;

import java.util.Base64;
import java.util.Locale;

/**
 * Holds only static members and cannot be instantiated.
 */
public final class EnrollmentEmails {

    private EnrollmentEmails() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * The new enrollment is stored only after the send succeeds and both audit events are raised,
     * so a send failure leaves it unpersisted.
     */
    public static void sendEnrollmentEmail(final ManagedRepository repository, final BytesHandler bytesHandler, final SmtpSessionFactory smtpSessionFactory,
            final AuditListener auditListener, final TimeSource timeSource, final User user, final EnrollmentPortalSettings enrollmentPortalSettings, final Settings settings,
            final AdminLog.Actor actor, final String administrator) {
        if (user.state.equals(User.State.SUSPENDED)) {
            // Suspended users do not receive enrollment emails
            return;
        }

        // Revoked and inactive users are put back into the pending state
        if (user.state.equals(User.State.REVOKED) || user.state.equals(User.State.INACTIVE)) {
            UserService.pendUser(repository, user);
        }

        // Create an enrollment code
        final String enrollmentCode = RandomUtil.randomBase64String(bytesHandler, Base64.getUrlEncoder(), 9);

        // An enrollment that already exists for the user is removed, so only the new code is valid
        final UserEnrollment existingUserEnrollment = repository.findUserEnrollmentByUser(user);
        // A null lookup result means the user has no enrollment, and removal is skipped.
        if (existingUserEnrollment != null) {
            repository.remove(existingUserEnrollment);
        }

        // Construct the enrollment portal URL; the default port of the scheme is left out
        String httpPortPart = "";
        // Port 80 with HTTP or 443 with HTTPS adds nothing; HTTPS on 8443 adds ":8443". Any other
        // scheme never gets a port part.
        if (enrollmentPortalSettings.httpScheme.equals(EnrollmentPortalSettings.HttpSchemes.HTTP) && !enrollmentPortalSettings.httpPort.equals(80)) {
            httpPortPart = ":" + enrollmentPortalSettings.httpPort;
        } else if (enrollmentPortalSettings.httpScheme.equals(EnrollmentPortalSettings.HttpSchemes.HTTPS) && !enrollmentPortalSettings.httpPort.equals(443)) {
            httpPortPart = ":" + enrollmentPortalSettings.httpPort;
        }
        // The URL is the lowercase scheme name, table entry 3, the host, the optional port, table
        // entry 0 and the code; Locale.ROOT keeps the lowercasing the same under every default
        // locale.
        final String enrollmentPortalUrl = new StringBuilder()
            .append(enrollmentPortalSettings.httpScheme.name().toLowerCase(Locale.ROOT))
            .append(strings[3])
            .append(enrollmentPortalSettings.httpHost)
            .append(httpPortPart)
            .append(strings[0])
            .append(enrollmentCode)
            .toString();

        // Construct a user enrollment object
        final UserEnrollment newUserEnrollment = new UserEnrollment(IdGenerator.generateId(bytesHandler), timeSource.now());
        newUserEnrollment.code = enrollmentCode;
        newUserEnrollment.user = user;
        // The attempt counter starts at zero for each new code.
        newUserEnrollment.numAttempts = 0;

        // Send an email to the user containing the enrollment portal URL
        try {

            // Open a mail session and send the message through it
            smtpSessionFactory.openSession(
                    settings.smtpHost,
                    settings.smtpPort,
                    settings.smtpTransport,
                    settings.smtpUsername,
                    settings.smtpPassword,
                    SmtpSettingsUtils.smtpUseSystemCertificates(settings),
                    SmtpSettingsUtils.smtpCertificates(settings))
                .send(user.email,
                    settings.smtpFromAddress,
                    settings.smtpReplyToAddress,
                    enrollmentPortalSettings.emailSubject,
                    enrollmentPortalSettings.emailBody.replace(strings[1], enrollmentPortalUrl));

        } catch (final LicenseCauseException | LicenseFailureException cause) {
            // The two mail exceptions are wrapped unchecked with table entry 2 as message and the
            // cause kept; the body had every occurrence of table entry 1 replaced with the URL.
            throw new RuntimeException(strings[2], cause);
        }

        // Log that the enrollment link has been sent to the user
        final UserLog userLog = UserLog.newBuilder(UserLog.Action.ENROLLMENT_PORTAL_EMAIL_SENT)
            .user(user)
            .build();
        // The user event is raised before the admin event.
        auditListener.onUserLog(userLog);

        // Log the sent enrollment email in the Admin Audit Log
        final AdminLog adminLog = AdminLog.newBuilder(AdminLog.Action.ENROLLMENT_PORTAL_EMAIL_SENT)
            .actor(actor)
            .administrator(administrator)
            .user(user)
            .build();
        auditListener.onAdminLog(adminLog);

        // Store the user enrollment object
        repository.persist(newUserEnrollment);
    }

    /**
     * Indexed 0 to 3 by sendEnrollmentEmail; assigned once when the class initializes.
     */
    private static final String[] strings;

    // Decodes the class's encoded string table
    static {
        // count advances once per decoded chunk, so four chunks fill the table.
        final String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk length is the char value 12.
        int chunkLength = '\f';
        int offset = -1;
        int key = 8;
        boolean lastPart = false;
        while (true) {
            // Pre-incrementing makes the first chunk start at 0 and later steps skip the length
            // character read at the previous offset.
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            // A chunk of at most one character has its first character decoded without a length check
            boolean checkEnd = chars.length > 1;
            // When the chunk has at most one character, the first pass runs before any bound
            // check.
            int position = 0;
            while (!checkEnd || position < chars.length) {
                final int mask;
                // The mask cycles through seven values by position modulo 7, so position 7 reuses
                // position 0's mask.
                switch (position % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                // Each character is XORed with key ^ mask; in the first part, position 0 uses 8 ^
                // 2 = 10.
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
                checkEnd = true;
            }
            // Interning makes equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // The character after a chunk gives the next chunk's length while data remains.
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // There are two parts; the loop ends once the second is used up.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            // The second part starts with chunk length 32 and key 50.
            chunkLength = ' ';
            offset = -1;
            key = 50;
            lastPart = true;
        }
        strings = decoded;
    }

}
