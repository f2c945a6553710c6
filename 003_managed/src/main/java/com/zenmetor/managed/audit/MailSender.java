/*
 * Sends one mail message through the SMTP server configured in the repository settings, serving as
 * an Authenticator2 step that takes a recipient and a body. authenticate builds the subject from
 * the recipient, loads the settings and opens a fresh session from the SmtpSessionFactory for each
 * message. SMTP failures are rethrown as LicenseStateException. isReady always returns true, and
 * setMailSender replaces the session factory for later calls.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.ManagedEntity;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.otp.SmtpSettingsUtils;

public class MailSender implements Authenticator2 {

  public MailSender(String sender, ManagedRepository settingsService,
      SmtpSessionFactory mailSender) {
    this.sender = sender;
    this.settingsService = settingsService;
    this.mailSender = mailSender;
  }
  
  /**
   * Later authenticate calls open their sessions through this factory.
   */
  public void setMailSender(SmtpSessionFactory mailSender) {
    this.mailSender = mailSender;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  private String sender;
  private ManagedRepository settingsService;
  private SmtpSessionFactory mailSender;
  /**
   * Filled once by the static initializer. Index 0 is the message for disabled SMTP, and index 1
   * is the subject format, which takes the recipient as its only argument.
   */
  private static final String[] TEXTS;

  // Decodes the packed message texts.
  static {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0019';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 1;
            break;
          case 1:
            mask = 112;
            break;
          case 2:
            mask = 23;
            break;
          case 3:
            mask = 16;
            break;
          case 4:
            mask = 3;
            break;
          case 5:
            mask = 78;
            break;
          default:
            mask = 5;
            break;
        }
        chars[index] = (char) (chars[index] ^ (52 ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) < packedLength) {
        chunkLength = packed.charAt(offset);
      } else {
        break;
      }
    }
    TEXTS = decoded;
  }

  @Override
  public void authenticate(String to, String body) throws LicenseStateException {
    ManagedEntity[] managedEntities = ManagedState.getEntities();
    String subject = String.format(TEXTS[1], to);
    Settings settings = settingsService.getSettings();
    // A message is sent only when ManagedState.getEntities() returns null. A non-null array
    // returns here without sending and without an error.
    if (managedEntities != null) {
      return;
    }
    // Disabled SMTP is reported to the caller as an error instead of returning quietly.
    if (!settings.smtpEnabled) {
      throw new LicenseStateException(TEXTS[0]);
    }
    try {
      // Host, port, transport, credentials and certificate choice all come from the settings read
      // in this call.
      SmtpSession session = mailSender.openSession(
        settings.smtpHost,
        settings.smtpPort,
        settings.smtpTransport,
        settings.smtpUsername,
        settings.smtpPassword,
        SmtpSettingsUtils.smtpUseSystemCertificates(settings),
        SmtpSettingsUtils.smtpCertificates(settings));
      // The sender given at construction goes first, followed by the configured from and reply-to
      // addresses.
      session.send(
        sender,
        settings.smtpFromAddress,
        settings.smtpReplyToAddress,
        subject,
        body);
    } catch (LicenseCauseException | LicenseFailureException e) {
      // Both session failure types are wrapped, so callers handle one checked exception.
      throw new LicenseStateException(e);
    }
  }
}
