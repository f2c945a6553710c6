/*
 * Builds one RFC 5424 message per log line, using the settings' facility, informational severity,
 * the current time and the local host name, and sends it to the configured host and port. Every
 * call opens and closes its own TCP connection or UDP socket. A failed send is logged rather than
 * thrown, so callers never see it.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each log line to the syslog host of the settings: RFC 5424 messages over UDP, or over TCP with
 * octet-counting framing (RFC 6587).
 */
public class SyslogSender implements SettingsCallback {
    private static final Logger LOG = LoggerFactory.getLogger(SyslogSender.class);

    private static final int SEVERITY_INFORMATIONAL = 6;

    @Override
    public void accept(String line, Settings settings) {
        // Facility code times eight plus severity: for example, a facility ordinal of 1 gives
        // 1*8+6 = 14, written as "<14>".
        int priority = settings.syslogFacility.ordinal() * 8 + SEVERITY_INFORMATIONAL;
        try {
            // The timestamp is cut to milliseconds, and the four dashes are the nil APP-NAME,
            // PROCID, MSGID and structured data. A failed host-name lookup is an IOException and
            // ends in the catch below.
            byte[] message = ("<" + priority + ">1 " + Instant.now().truncatedTo(ChronoUnit.MILLIS) + " "
                    + InetAddress.getLocalHost().getHostName() + " - - - - " + line).getBytes(StandardCharsets.UTF_8);
            if (settings.syslogTransport == Settings.SyslogTransport.TCP) {
                try (Socket socket = new Socket(settings.syslogHost, settings.syslogPort)) {
                    OutputStream out = socket.getOutputStream();
                    // The octet-counting prefix is the byte length of the UTF-8 message, not its
                    // character count, followed by one space.
                    out.write((message.length + " ").getBytes(StandardCharsets.US_ASCII));
                    out.write(message);
                    out.flush();
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(message, message.length,
                            InetAddress.getByName(settings.syslogHost), settings.syslogPort));
                }
            }
        } catch (IOException e) {
            LOG.warn("syslog message to {}:{} not sent", settings.syslogHost, settings.syslogPort, e);
        }
    }
}
