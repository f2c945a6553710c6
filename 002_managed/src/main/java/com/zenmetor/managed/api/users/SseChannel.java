/*
 * Wraps a JAX-RS server-sent-events sink as a channel that sends text, JSON name lists and
 * epoch-millisecond timestamps as named events. Each send returns true on success. On failure it
 * returns false and clears the open flag, so callers can poll isOpen() to stop using the channel.
 * A send error from a sink that is already closed is treated quietly. Any other error is logged
 * and the sink is closed first. Event names and log messages come from the MESSAGES table built in
 * the static block.
 */
package com.zenmetor.managed.api.users;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.service.ClosableSink;
import com.zenmetor.managed.service.EventChannel;

import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

class SseChannel implements ClosableSink, EventChannel {

    private final SseEventSink sink;
    private final Sse sse;

    /**
     * Starts true and only ever changes to false, whether by send failures, close, shutdown or
     * onError.
     */
    private boolean open;

    SseChannel(SseEventSink sink, Sse sse) {
        this.open = true;
        this.sink = sink;
        this.sse = sse;
    }

    /**
     * An IOException on close is logged and swallowed, so callers always go on to clear the open
     * flag.
     */
    private void closeSink() {
        try {
            sink.close();
        } catch (IOException ex) {
            LogResource.log.warn(MESSAGES[1], ex);
        }
    }

    @Override
    public boolean sendText(String message) {
        try {
            // Sent as an event whose name is taken from MESSAGES[3] and whose data is the raw
            // text.
            sink.send(sse.newEvent(MESSAGES[3], message));
            return true;
        } catch (Exception ex) {
            // The client has already gone away: only mark the channel closed
            if (ex instanceof IllegalStateException && sink.isClosed()) {
                open = false;
                return false;
            }
            // Any other failure is logged before the sink is closed, so the stream is torn down
            // even if it might still be usable.
            LogResource.log.warn(MESSAGES[0], ex);
            closeSink();
            open = false;
            return false;
        }
    }

    @Override
    public boolean sendList(List<String> names) {
        try {
            // The names are serialized as a JSON array with a fresh ObjectMapper; a serialization
            // error falls into the same catch path as a send error.
            sink.send(sse.newEvent(MESSAGES[5], new ObjectMapper().writeValueAsString(names)));
            return true;
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException && sink.isClosed()) {
                open = false;
                return false;
            }
            LogResource.log.warn(MESSAGES[2], ex);
            closeSink();
            open = false;
            return false;
        }
    }

    @Override
    public void close() {
        // close and shutdown behave the same way: both close the sink and mark the channel closed.
        closeSink();
        this.open = false;
    }

    @Override
    public void shutdown() {
        closeSink();
        this.open = false;
    }

    @Override
    public void onError(Exception ex) {
        // An interrupt is not logged; it closes the sink only if it is not already closed, and a
        // sink already closed leaves the open flag unchanged.
        if (ex instanceof InterruptedException) {
            if (sink.isClosed()) {
                return;
            }
            closeSink();
            open = false;
            return;
        }
        // Every other error is logged and ends the channel.
        LogResource.log.warn(MESSAGES[7], ex);
        closeSink();
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean sendTimestamp(Instant now) {
        try {
            // The data is the decimal epoch-millisecond value; for example,
            // Instant.ofEpochSecond(1) is sent as "1000".
            sink.send(sse.newEvent(MESSAGES[6], Long.toString(now.toEpochMilli())));
            return true;
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException && sink.isClosed()) {
                open = false;
                return false;
            }
            LogResource.log.warn(MESSAGES[4], ex);
            closeSink();
            open = false;
            return false;
        }
    }

    /**
     * Holds eight decoded entries that serve as event names (indexes 3, 5, 6) and log messages
     * (indexes 0, 1, 2, 4, 7).
     */
    private static final String[] MESSAGES;

    // Decodes the class's packed string table
    static {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The char literal gives the first segment length as an int.
        int partLength = '0';
        int key = 7;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 58;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 84;
                        break;
                    case 5:
                        mask = 118;
                        break;
                    default:
                        mask = 15;
                        break;
                }
                // Same scheme as the other table: XOR with key ^ mask, where the mask repeats
                // every 7 chars.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < packedLength) {
                // The char that follows a segment gives the length of the next segment.
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // The second block uses its own key and first length, and the loop ends once it is
            // used up.
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            partLength = '\t';
            key = 40;
            pos = -1;
        }
        MESSAGES = decoded;
    }
}
