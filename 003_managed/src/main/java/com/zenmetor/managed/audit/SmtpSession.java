package com.zenmetor.managed.audit;

/**
 * A live SMTP session produced by {@link SmtpSessionFactory}.
 */
public interface SmtpSession {

    /**
     * Send a message with the given subject, body parts and addresses.
     */
    void sendEmail(String htmlSubject, String htmlMessageBody, String htmlMessageAlt,
                   String toEmail, String fromEmail)
            throws LicenseFailureException, LicenseCauseException;

    /**
     * Send a plain text message to the given address.
     */
    void send(String toEmail, String fromEmail, String replyToEmail, String subject, String body)
            throws LicenseFailureException, LicenseCauseException;

    /** Connect to the relay and log in, then disconnect. */
    void testConnection() throws LicenseFailureException, LicenseCauseException;

    /** Close the underlying transport. */
    void close() throws LicenseFailureException, LicenseCauseException;
}
