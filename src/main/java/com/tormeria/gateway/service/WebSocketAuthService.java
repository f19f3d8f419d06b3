/*
 * Authenticates WebSocket traffic at two points by delegating to AuthenticationService: the HTTP
 * upgrade handshake and each incoming text message. The handshake check builds an AuthRequest from
 * the request and sets 401 or 500 on the response when it rejects. The message check reads sign
 * and data from a JSON payload and adds session attributes, the stored IP and the URI path. Both
 * turn exceptions into a failed outcome instead of letting them propagate.
 */
package com.tormeria.gateway.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.gateway.model.AuthRequest;
import com.tormeria.gateway.model.AuthResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * WebSocket认证服务
 * 专门处理WebSocket连接认证逻辑
 */
@Service
public class WebSocketAuthService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketAuthService.class);

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * WebSocket握手认证 - 返回详细结果
     */
    public AuthResult authenticateHandshakeWithResult(ServerHttpRequest request, ServerHttpResponse response) {
        // Any exception from building the request or from authenticating becomes a failed
        // AuthResult with status 500, so callers get a result object rather than an exception.
        try {
            log.info("WebSocket握手认证开始: {}", request.getURI());

            // 构建认证请求对象
            AuthRequest authRequest = AuthRequest.fromWebSocketHandshake(request);

            // 执行认证
            AuthResult result = authenticationService.authenticate(authRequest);

            // Only a rejection sets the response status; on success the status is left untouched
            // so the handshake can continue.
            if (!result.isSuccess()) {
                log.warn("WebSocket握手认证失败: {}", result.getMessage());
                response.setStatusCode(HttpStatus.UNAUTHORIZED);
                return result;
            }

            // 根据认证结果记录不同的日志
            if (result.isWhitelisted()) {
                log.info("WebSocket白名单握手成功 - 原因: {}, 路径: {}",
                    result.getWhitelistReason(), authRequest.getUrl());
            } else {
                log.info("WebSocket正常认证握手成功 - IP: {}, 路径: {}",
                    authRequest.getIpAddress(), authRequest.getUrl());
            }

            return result;

        } catch (Exception e) {
            log.error("WebSocket握手认证异常", e);
            response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
            return AuthResult.fail("认证异常: " + e.getMessage());
        }
    }

    /**
     * WebSocket握手认证 - 仅返回是否成功
     */
    public boolean authenticateHandshake(ServerHttpRequest request, ServerHttpResponse response) {
        // Runs the same checks and sets the same response status as the detailed variant, but
        // keeps only the success flag.
        AuthResult result = authenticateHandshakeWithResult(request, response);
        return result.isSuccess();
    }

    /**
     * WebSocket消息认证
     * 验证消息中的签名字段
     */
    public boolean authenticateMessage(WebSocketSession session, Object payload) {
        try {
            if (!(payload instanceof TextMessage)) {
                return true; // 非文本消息，跳过认证
            }

            String content = ((TextMessage) payload).getPayload();

            // 解析JSON消息中的签名，非JSON消息视为无签名，同样认证（仅白名单会话可无签名通过）
            JSONObject json = JSON.isValidObject(content) ? JSON.parseObject(content) : new JSONObject();
            // getString returns null for absent keys, so a JSON message without sign or data still
            // reaches authentication, with those fields unset.
            String sign = json.getString("sign");
            String data = json.getString("data");

            // 构建消息认证请求
            AuthRequest authRequest = AuthRequest.withFields(key -> getSessionAttribute(session, key))
                    .sign(sign)
                    .params(data)
                    .ipAddress(getSessionAttribute(session, "ipAddress"))
                    .url(session.getUri().getPath())
                    .build();

            // 执行认证
            AuthResult result = authenticationService.authenticate(authRequest);

            if (!result.isSuccess()) {
                log.warn("WebSocket消息签名验证失败: {}", result.getMessage());
                return false;
            }

            log.debug("WebSocket消息签名验证成功");
            return true;
        } catch (Exception e) {
            // A session with no URI, a parse failure or an authentication error all end here in
            // false, which the caller sees the same way as a rejected signature.
            log.error("WebSocket消息认证异常", e);
            return false;
        }
    }

    /**
     * 获取会话属性
     */
    private String getSessionAttribute(WebSocketSession session, String key) {
        // A stored value is turned into its string form, and a missing key gives null rather than
        // the text "null".
        Object value = session.getAttributes().get(key);
        return value != null ? value.toString() : null;
    }
}
