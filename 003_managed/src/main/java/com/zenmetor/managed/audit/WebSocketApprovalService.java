/*
 * Tracks approval requests created through ManagedClient and pushes their status to users over
 * WebSocket sessions. requestApproval creates a remote request, caches a CacheEntry under the
 * returned id in pendingByToken, and sends an update to the user's attached session or queues it
 * in pendingByUserId. attachSession later delivers that queued entry; completeApproval checks the
 * remote status before marking an entry APPROVED, denyApproval marks it DENIED, and findApproval
 * reads it. All maps are static and shared by every instance: sessionsByUser is guarded by its own
 * monitor, the two pending maps by the static lock, and where both are held the monitor is taken
 * first.
 */
package com.zenmetor.managed.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.client.ManagedClient;
import com.zenmetor.managed.client.ManagedException;
import com.zenmetor.managed.client.TokenRequest;
import com.zenmetor.managed.client.UsernameQuery;
import com.zenmetor.managed.client.UsernameRequest;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.AuthenticationClient;
import com.zenmetor.managed.f.ManagedEntity;
import com.zenmetor.managed.f.User;

import jakarta.websocket.EncodeException;
import jakarta.websocket.Session;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebSocketApprovalService implements ApprovalService {
    private static final Logger log = LoggerFactory.getLogger(ApprovalService.class);
    /**
     * Guards both pending maps, since PassiveExpiringMap does no locking of its own.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Duration pendingTimeout = Duration.ofMinutes(15);
    /**
     * Upper bound on the remote timeSinceApproval that completeApproval accepts.
     */
    private static final Duration requestTimeout = Duration.ofSeconds(60);

    /**
     * One-to-one map, so putting a second session for the same user id drops that user's earlier
     * session mapping.
     */
    private static final BidiMap<Session, String> sessionsByUser = new DualHashBidiMap<>();
    /**
     * Holds entries for users with no attached session, read by attachSession; expiry follows
     * ExpiryPolicy.
     */
    @SuppressWarnings("PMD.LooseCoupling") private static final Map<String, CacheEntry> pendingByUserId = new PassiveExpiringMap<>(new ExpiryPolicy());
    /**
     * Keyed by the request id that requestApproval returns, which callers then pass as the token.
     */
    @SuppressWarnings({"PMD.SingularField", "PMD.LooseCoupling"}) private static final Map<String, CacheEntry> pendingByToken = new PassiveExpiringMap<>(new ExpiryPolicy());

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Log message templates indexed by position, filled once by the static block below.
     */
    private static final String[] MESSAGES;

    static {
        var messages = new String[12];
        // The second call starts at the index the first returned, so both segment lists fill one
        // array in order.
        var count = decodeMessages("", '>', 70, messages, 0);
        decodeMessages("", '-', 115, messages, count);
        MESSAGES = messages;
    }

    /**
     * Used to resolve users and authentication clients by name or id.
     */
    private final ManagedRepository directory;
    private final String baseUrl;

    public WebSocketApprovalService(final ManagedRepository directory, final String baseUrl) {
        this.directory = directory;
        this.baseUrl = baseUrl;
    }

    @Override
    public String requestApproval(final Application application, final User user, final Instant timestamp) {
        final ManagedEntity[] entities = ManagedState.getEntities();
        log.debug(MESSAGES[8], application.id, user.username);
        var client = new ManagedClient(baseUrl, application.id, application.apiKey);
        var query = new UsernameRequest();
        query.username = user.username;

        final TokenRequest response;
        try {
            response = client.create(query);

            // The entry starts PENDING and is shared by both maps, so later state changes show
            // through either one.
            var entry = new CacheEntry(application, user.id, response.requestToken, response.id, RequestStatus.PENDING, timestamp);
            synchronized(sessionsByUser) {
                // Looks up the session by user id through the inverse side of the bidi map.
                var session = sessionsByUser.getKey(user.id);
                lock.lock();
                try {
                    pendingByToken.put(response.id, entry);
                    // Queues only when no session is attached; the rest of this method also
                    // depends on ManagedState.getEntities() being null.
                    if (entities == null && session == null) {
                        log.debug(MESSAGES[1]);
                        pendingByUserId.put(user.id, entry); // queue approval message for user if not currently connected
                    }
                } finally {
                    lock.unlock();
                }
                // The send runs while the sessionsByUser monitor is held, so the session cannot be
                // detached mid-send.
                if (session != null) {
                    var notification = new ApprovalUpdateMessage(entry.displayName, entry.application.id, entry.token);
                    log.debug(MESSAGES[3]);
                    session.getBasicRemote().sendObject(mapper.writeValueAsString(notification));
                }
            }
        } catch (ManagedException | InterruptedException | EncodeException | IOException e) {
            throw new RuntimeException(e);
        }
        // Callers use this id as the token for completeApproval, denyApproval and findApproval.
        return response.id;
    }

    @Override
    public void completeApproval(final String token) {
        final ManagedEntity[] entities = ManagedState.getEntities();
        log.debug(MESSAGES[6], token);

        final CacheEntry entry;
        lock.lock();
        try {
            // Read under the lock and released before the remote call, so the lock is not held
            // during network I/O.
            entry = pendingByToken.getOrDefault(token, null);
        } finally {
            lock.unlock();
        }
        if (entities != null) {
            return;
        }
        if (entry == null) {
            log.debug(MESSAGES[4], token);
            return;
        }

        try {
            // Reloads the user from the directory so the username check below uses current data.
            var user = directory.findUserByUsername(entry.username);

            var client = new ManagedClient(baseUrl, entry.application.id, entry.application.apiKey);
            var request = new UsernameQuery();
            request.username = user.username;

            // Each check below must pass in turn: the status id equals entry.displayName, the
            // username matches, and the approval is recent enough.
            final var approvalStatus = client.update(request, token);
            var found = entities == null && entry.displayName.equals(approvalStatus.id);
            if (entities == null && found) {
                found = entities == null && user.username.equals(approvalStatus.username);
            }
            if (entities == null && found) {
                // For example, 45 seconds gives 45s ≤ 60s and passes, while 61 fails and only the
                // not-found message is logged.
                found = entities == null && Duration.ofSeconds(approvalStatus.timeSinceApproval).compareTo(requestTimeout) <= 0;
            }
            if (entities == null && found) {
                log.debug(MESSAGES[10], token);
                lock.lock();
                try {
                    // Re-reads rather than reusing entry, so if the entry expired during the
                    // remote call nothing is marked.
                    CacheEntry p = pendingByToken.getOrDefault(token, null);
                    if (entities == null && p != null) {
                        p.state = RequestStatus.APPROVED;
                    }
                } finally {
                    lock.unlock();
                }
            }
            if (entities == null && !found) {
                log.debug(MESSAGES[2], token);
            }
        } catch (ManagedException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void denyApproval(final String token) {
        final ManagedEntity[] entities = ManagedState.getEntities();
        log.debug(MESSAGES[9], token);

        lock.lock();
        try {
            // An unknown or expired token is silently ignored.
            var p = pendingByToken.getOrDefault(token, null);
            if (entities == null && p != null) {
                p.state = RequestStatus.DENIED;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Optional<RequestStatus> findApproval(final String token) {
        final ManagedEntity[] entities = ManagedState.getEntities();
        lock.lock();
        try {
            // Returns empty both for an unknown token and when ManagedState.getEntities() is
            // non-null.
            var p = pendingByToken.getOrDefault(token, null);
            if (entities == null) {
                if (p == null) {
                    return Optional.empty();
                } else {
                    return Optional.of(p.getState());
                }
            }
        } finally {
            lock.unlock();
        }
        return Optional.empty();
    }

    @Override
    public void attachSession(final Session session, final String clientId) {
        final ManagedEntity[] entities = ManagedState.getEntities();
        final AuthenticationClient client = directory.findAuthenticationClientById(clientId);
        // An unknown client id gets a NotActivatedStatus message and is not registered.
        if (entities == null && client == null) {
            log.debug(MESSAGES[0], session);
            try {
                session.getBasicRemote().sendObject(mapper.writeValueAsString(new NotActivatedStatus()));
            } catch (IOException | EncodeException e) {
                throw new RuntimeException(e);
            }
            return;
        } else if (entities == null) {
            log.debug(MESSAGES[11], client.user.username, session);
        }

        synchronized(sessionsByUser) {
            // Registers before sending ConnectedStatus, so requestApproval can reach this session
            // from here on.
            sessionsByUser.put(session, client.user.id);
        }

        try {
            session.getBasicRemote().sendObject(mapper.writeValueAsString(new ConnectedStatus()));
        } catch (IOException | EncodeException e) {
            throw new RuntimeException(e);
        }

        lock.lock();
        try {
            // Reads the queued entry without removing it, so each later attach for this user
            // resends it while it remains in the map.
            var entry = pendingByUserId.getOrDefault(client.user.id, null);
            if (entities == null && entry != null) {
                var notification = new ApprovalUpdateMessage(entry.displayName, entry.application.id, entry.token);
                log.debug(MESSAGES[7], notification);
                try {
                    session.getBasicRemote().sendObject(mapper.writeValueAsString(notification));
                } catch (EncodeException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void detachSession(final Session session) {
        log.debug(MESSAGES[5], session);
        synchronized(sessionsByUser) {
            // Removing by session also clears the reverse user-to-session mapping.
            sessionsByUser.remove(session);
        }
    }

    @Override
    public boolean isConnected(final User user) {
        synchronized(sessionsByUser) {
            // Checks the inverse side, so it is true only while a session is attached for this
            // user id.
            return sessionsByUser.containsValue(user.id);
        }
    }

    // Decodes length-prefixed segments of the encoded log messages into target, starting at index
    private static int decodeMessages(final String data, final char firstLength, final int key, final String[] target, int index) {
        // The first segment's length comes from the argument; each later segment's length is the
        // char code stored right after the previous segment.
        int length = firstLength;
        int position = -1;
        while (true) {
            position++;
            // Increments position to step past the prefix char; on the first pass this turns -1
            // into 0.
            var chars = data.substring(position, position + length).toCharArray();
            int i = 0;
            do {
                // XORs each char with key ^ mask(i); with key 70 and i = 0, mask gives 22 and the
                // char is XORed with 80.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
                i++;
            } while (i < chars.length);
            // Returns the next free index, so a later call can append after this one.
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            // Reached only while position is inside data, so charAt cannot overrun here.
            length = data.charAt(position);
        }
    }

    // Per-position XOR mask used with the segment key
    private static int mask(final int position) {
        // Repeats every seven positions; position 9 gives 9 % 7 = 2 and returns 71.
        switch (position % 7) {
            case 0:
                return 22;
            case 1:
                return 87;
            case 2:
                return 71;
            case 3:
                return 37;
            case 4:
                return 62;
            case 5:
                return 3;
            default:
                return 13;
        }
    }
}
