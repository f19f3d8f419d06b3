package com.tormeria.gateway;

import com.tormeria.gateway.service.WebSocketBackendService;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WebSocket代理：握手认证、双向转发、签名消息校验、关闭清理
 */
class WebSocketProxyTests extends GatewayTestSupport {

    @Autowired
    private WebSocketBackendService webSocketBackendService;

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * 客户端会话ID -> 关闭状态
     */
    private final Map<String, CompletableFuture<CloseStatus>> closed = new ConcurrentHashMap<>();

    @Test
    void handshakeIsAuthenticatedAndMessagesFlowBothWaysUntilClose() throws Exception {
        ExecutionException refused = assertThrows(ExecutionException.class, () -> connect("/ws/echo"));
        assertTrue(String.valueOf(refused.getCause().getMessage()).contains("401"), refused.getCause().toString());
        connect("/ws/echo", "token", "doctor-token-001", "sign", "x").close();

        // IP白名单会话的消息无需签名
        WebSocketSession session = connect("/ws/echo", "X-Forwarded-For", "192.0.2.1");
        session.sendMessage(new TextMessage("hello"));
        session.sendMessage(new TextMessage("world"));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals("world", received.poll(5, TimeUnit.SECONDS));
        session.close();
        Map<?, ?> backendSessions = (Map<?, ?>) ReflectionTestUtils.getField(webSocketBackendService, "backendSessions");
        for (int i = 0; i < 50 && !backendSessions.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(backendSessions.isEmpty());
    }

    @Test
    void signedMessageIsForwardedAndWrongOrMissingSignClosesWithPolicyViolation() throws Exception {
        String signed = "{\"data\":\"payload\",\"sign\":\"a6166e1a34a3d2980dbdf8fe7a25c7fb\"}";
        for (String refused : new String[]{"{\"data\":\"payload\",\"sign\":\"bad\"}", "{\"data\":\"payload\"}", "hello"}) {
            WebSocketSession session = connect("/ws/echo?token=doctor-token-001&sign=x");
            session.sendMessage(new TextMessage(signed));
            assertEquals(signed, received.poll(5, TimeUnit.SECONDS));
            session.sendMessage(new TextMessage(refused));
            assertEquals(CloseStatus.POLICY_VIOLATION.getCode(), closed.computeIfAbsent(session.getId(),
                    id -> new CompletableFuture<>()).get(5, TimeUnit.SECONDS).getCode(), refused);
        }
    }

    private WebSocketSession connect(String pathAndQuery, String... headers) throws Exception {
        WebSocketHttpHeaders httpHeaders = new WebSocketHttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
                closed.computeIfAbsent(session.getId(), id -> new CompletableFuture<>()).complete(status);
            }
        }, httpHeaders, URI.create("ws://localhost:" + port + pathAndQuery)).get(5, TimeUnit.SECONDS);
    }
}
