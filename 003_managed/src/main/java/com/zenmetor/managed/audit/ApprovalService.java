/*
 * Declares, without implementing, how approval requests are opened for an application and user,
 * completed, denied or looked up by token, and how WebSocket sessions are attached, detached and
 * checked per user.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.User;

import jakarta.websocket.Session;

import java.time.Instant;
import java.util.Optional;

public interface ApprovalService {
    String requestApproval(Application application, User user, Instant timestamp);

    void completeApproval(String token);

    void denyApproval(String token);

    Optional<RequestStatus> findApproval(String token);

    void attachSession(Session session, String clientId);

    void detachSession(Session session);

    boolean isConnected(User user);
}
