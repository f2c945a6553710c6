/*
 * Builds Jakarta Mail properties from the transport setting on every call, so each send or test
 * gets a fresh Session and its own connection. sendEmail and send compose a message, and deliver
 * connects, logs in, sends to all recipients and closes; testConnection only connects and logs in.
 * TLS setup failures surface as LicenseCauseException and mail failures as
 * LicenseFailureException.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.certificates.TrustManagerUtils;
import com.zenmetor.managed.f.Settings;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * An SMTP session over Jakarta Mail. Each call opens its own connection to the relay and closes it again.
 */
class JakartaMailSession implements SmtpSession {

    private final String host;
    private final Integer port;
    private final Settings.SmtpTransport transport;
    private final String username;
    private final String password;
    private final boolean useSystemCertificates;
    private final List<X509Certificate> trustedCertificates;

    JakartaMailSession(String host, Integer port, Settings.SmtpTransport transport, String username,
                       String password, boolean useSystemCertificates, List<X509Certificate> trustedCertificates) {
        this.host = host;
        this.port = port;
        this.transport = transport;
        // A blank username turns off SMTP AUTH, and the password is then dropped as well.
        this.username = username == null || username.isBlank() ? null : username;
        this.password = this.username == null ? null : password;
        this.useSystemCertificates = useSystemCertificates;
        this.trustedCertificates = trustedCertificates;
    }

    private Session session() throws LicenseCauseException {
        // SMTPS uses the smtps protocol with TLS from the start; every other transport uses smtp,
        // so all properties are keyed by that protocol name.
        String protocol = transport == Settings.SmtpTransport.SMTPS ? "smtps" : "smtp";
        Properties props = new Properties();
        props.put("mail.transport.protocol", protocol);
        props.put("mail." + protocol + ".auth", String.valueOf(username != null));
        if (transport == Settings.SmtpTransport.SMTPS || transport == Settings.SmtpTransport.SMTP_STARTTLS) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Trust managers come from the system-certificate flag and the trusted list; null
                // key managers and a null random source mean the defaults are used.
                context.init(null, TrustManagerUtils.createTrustManagerFactory(useSystemCertificates, trustedCertificates)
                        .getTrustManagers(), null);
                props.put("mail." + protocol + ".ssl.socketFactory", context.getSocketFactory());
            } catch (GeneralSecurityException | IOException e) {
                throw new LicenseCauseException(e);
            }
            // Also checks that the server certificate matches the host name.
            props.put("mail." + protocol + ".ssl.checkserveridentity", "true");
        }
        if (transport == Settings.SmtpTransport.SMTP_STARTTLS) {
            props.put("mail.smtp.starttls.enable", "true");
            // Required means the session fails instead of sending in the clear when the server
            // does not offer STARTTLS.
            props.put("mail.smtp.starttls.required", "true");
        }
        return Session.getInstance(props);
    }

    private Transport connect(Session session) throws MessagingException {
        Transport connected = session.getTransport();
        // A value of -1 tells Jakarta Mail to use the protocol's default port when none is
        // configured.
        connected.connect(host, port == null ? -1 : port, username, password);
        return connected;
    }

    private void deliver(Session session, MimeMessage message) throws LicenseFailureException {
        try (Transport connected = connect(session)) {
            // Updates the message headers before sending.
            message.saveChanges();
            // Sends to every address set on the message, which here is only the To recipients.
            connected.sendMessage(message, message.getAllRecipients());
        } catch (MessagingException e) {
            throw new LicenseFailureException(e);
        }
    }

    @Override
    public void sendEmail(String htmlSubject, String htmlMessageBody, String htmlMessageAlt,
                          String toEmail, String fromEmail) throws LicenseFailureException, LicenseCauseException {
        Session session = session();
        MimeMessage message = new MimeMessage(session);
        try {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(htmlMessageAlt, StandardCharsets.UTF_8.name());
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(htmlMessageBody, "text/html; charset=UTF-8");
            message.setFrom(new InternetAddress(fromEmail));
            // parse accepts a comma-separated list, so one string can name several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
            message.setSubject(htmlSubject, StandardCharsets.UTF_8.name());
            // In a multipart/alternative the last part is preferred, so mail clients that can
            // render HTML show it and others fall back to the text.
            message.setContent(new MimeMultipart("alternative", text, html));
        } catch (MessagingException e) {
            throw new LicenseFailureException(e);
        }
        deliver(session, message);
    }

    @Override
    public void send(String toEmail, String fromEmail, String replyToEmail, String subject, String body)
            throws LicenseFailureException, LicenseCauseException {
        Session session = session();
        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(fromEmail));
            // A null reply-to removes the Reply-To header, so replies go to the From address.
            message.setReplyTo(replyToEmail == null ? null : InternetAddress.parse(replyToEmail));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
            message.setSubject(subject, StandardCharsets.UTF_8.name());
            message.setText(body, StandardCharsets.UTF_8.name());
        } catch (MessagingException e) {
            throw new LicenseFailureException(e);
        }
        deliver(session, message);
    }

    @Override
    public void testConnection() throws LicenseFailureException, LicenseCauseException {
        // Connecting with the configured credentials is the whole test, and the transport is
        // closed right after.
        try (Transport connected = connect(session())) {
            // connecting and logging in is the test
        } catch (MessagingException e) {
            throw new LicenseFailureException(e);
        }
    }

    @Override
    public void close() {
        // every call above closes its own connection
    }
}
