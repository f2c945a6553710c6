/*
 * Sends one line through SyslogSender to local sockets over UDP and over TCP, then checks what
 * arrives. Over UDP it expects a datagram starting with priority and version; over TCP, a frame
 * prefixed with its length.
 */
package com.zenmetor.managed.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.managed.f.Settings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SyslogSenderTest {

    private static Settings settings(String transport, int port) {
        Settings settings = new Settings();
        settings.syslogHost = "localhost";
        settings.syslogPort = port;
        settings.syslogTransport = Settings.SyslogTransport.valueOf(transport);
        settings.syslogFacility = Settings.SyslogFacility.LOCAL1;
        return settings;
    }

    @Test
    void logLinesReachTheSyslogHostOverUdpAndFramedOverTcp() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The five-second timeouts make a lost message fail the test instead of hanging it.
            udp.setSoTimeout(5_000);
            new SyslogSender().accept("user alice signed in", settings("UDP", udp.getLocalPort()));
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(message.startsWith("<142>1 "), message); // LOCAL1 (17) * 8 + informational (6)
            assertTrue(message.endsWith(" user alice signed in"), message);
        }
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tcp.setSoTimeout(5_000);
            new SyslogSender().accept("tcp line", settings("TCP", tcp.getLocalPort()));
            try (Socket client = tcp.accept()) {
                // readAllBytes returns only at end of stream, so this needs the sender to close
                // the connection after writing.
                String framed = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                int space = framed.indexOf(' ');
                // In an octet-counted frame the number before the first space is the length of
                // what follows, so "5 hello" passes because 7 - 1 - 1 = 5. Counting chars equals
                // counting bytes only for ASCII text like this.
                assertEquals(framed.length() - space - 1, Integer.parseInt(framed.substring(0, space)));
                assertTrue(framed.endsWith(" tcp line"), framed);
            }
        }
    }
}
