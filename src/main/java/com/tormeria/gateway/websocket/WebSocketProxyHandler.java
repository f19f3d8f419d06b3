/*
 * Bridges each client WebSocket session to a backend connection managed by
 * WebSocketBackendService, keyed by the client session id. A backend link is opened on connect for
 * the client's URI path. Every incoming message is authenticated again before it is forwarded, and
 * both transport errors and closes release the backend side.
 */
package com.tormeria.gateway.websocket;

import com.tormeria.gateway.service.WebSocketAuthService;
import com.tormeria.gateway.service.WebSocketBackendService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * WebSocket代理：客户端会话与后端会话之间转发消息
 */
@Component
public class WebSocketProxyHandler implements WebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(WebSocketProxyHandler.class);

    @Autowired
    private WebSocketAuthService webSocketAuthService;

    @Autowired
    private WebSocketBackendService webSocketBackendService;

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        log.info("客户端WebSocket连接建立: {}, 路径: {}", session.getId(), session.getUri());
        // The client's path is reused unchanged as the backend path.
        webSocketBackendService.establishBackendConnection(session, session.getUri().getPath());
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        // A message that fails authentication closes the client session with policy violation
        // status 1008 and is not forwarded.
        if (!webSocketAuthService.authenticateMessage(session, message)) {
            session.close(CloseStatus.POLICY_VIOLATION);
            return;
        }
        webSocketBackendService.forwardMessage(session.getId(), message);
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        log.error("客户端WebSocket传输错误: {}", session.getId(), exception);
        webSocketBackendService.cleanupConnection(session.getId());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
        log.info("客户端WebSocket连接关闭: {}, 状态: {}", session.getId(), closeStatus);
        webSocketBackendService.cleanupConnection(session.getId());
    }

    @Override
    public boolean supportsPartialMessages() {
        // Returning false makes the container deliver only complete messages, so each forward
        // carries a whole message.
        return false;
    }
}
