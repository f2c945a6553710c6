/*
 * Checks that JakartaMailSession skips SMTP authentication when the username is blank. It sends
 * one message through a scripted SMTP server on a loopback thread and asserts that no AUTH command
 * was recorded, even though EHLO advertises AUTH PLAIN LOGIN.
 */
package com.zenmetor.managed.audit;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zenmetor.managed.f.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class JakartaMailSessionTest {

    @Test
    void aBlankUsernameSendsWithoutAuthentication() throws Exception {
        // The server thread writes this list and the test thread reads it afterwards, hence a
        // thread-safe list.
        List<String> commands = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread relay = new Thread(() -> {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                     PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                    out.print("220 localhost\r\n");
                    out.flush();
                    boolean data = false;
                    // Outside the DATA phase each line is recorded and answered by its verb.
                    // Inside it, lines are skipped unrecorded until the lone "." that ends the
                    // message, which gets 250.
                    for (String line; (line = in.readLine()) != null; ) {
                        if (data) {
                            data = !line.equals(".");
                            if (!data) out.print("250 ok\r\n");
                        } else {
                            commands.add(line);
                            String verb = line.split(" ")[0].toUpperCase();
                            out.print(switch (verb) {
                                case "EHLO" -> "250-localhost\r\n250 AUTH PLAIN LOGIN\r\n";
                                // An AUTH attempt is refused with 535, but it is recorded before
                                // the reply, so the assertion still catches it.
                                case "AUTH" -> "535 no\r\n";
                                case "DATA" -> "354 go\r\n";
                                case "QUIT" -> "221 bye\r\n";
                                default -> "250 ok\r\n";
                            });
                            data = verb.equals("DATA");
                        }
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            });
            // As a daemon with a bounded join, the thread can neither keep the JVM alive nor block
            // the test for more than five seconds.
            relay.setDaemon(true);
            relay.start();
            new JakartaMailSession("localhost", server.getLocalPort(), Settings.SmtpTransport.SMTP, " ", "", false, List.of())
                    .send("to@example.org", "from@example.org", null, "subject", "body");
            relay.join(5000);
        }
        assertFalse(commands.stream().anyMatch(c -> c.startsWith("AUTH")), commands.toString());
    }
}
