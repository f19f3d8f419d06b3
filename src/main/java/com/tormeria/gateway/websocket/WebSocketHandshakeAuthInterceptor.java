/*
 * Gates WebSocket upgrades: it asks WebSocketAuthService to authenticate the handshake and, on
 * success, copies the handshake request and its auth fields into the attributes the new session
 * will carry. Returning false rejects the upgrade.
 */
package com.tormeria.gateway.websocket;

import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.model.AuthRequest;
import com.tormeria.gateway.service.WebSocketAuthService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * WebSocket握手认证，并把握手信息保存到会话属性
 */
@Component
public class WebSocketHandshakeAuthInterceptor implements HandshakeInterceptor {

    @Autowired
    private WebSocketAuthService webSocketAuthService;

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler wsHandler, Map<String, Object> attributes) {
        if (!webSocketAuthService.authenticateHandshake(request, response)) {
            return false;
        }
        // Built only after authentication has passed; the fields are read again from the request
        // rather than taken from the service.
        AuthRequest authRequest = AuthRequest.fromWebSocketHandshake(request);
        attributes.put("handshakeRequest", request);
        // The keys match the names AuthRequest.withFields reads, so a lookup over these attributes
        // can rebuild the credentials. The token is stored under the CLOUD_TOKEN name, while sign
        // and params are not stored.
        putIfPresent(attributes, Constants.APP_CODE, authRequest.getAppCode());
        putIfPresent(attributes, Constants.CHANNEL_SOURCE, authRequest.getChannelSource());
        putIfPresent(attributes, "ipAddress", authRequest.getIpAddress());
        putIfPresent(attributes, Constants.CLOUD_TOKEN, authRequest.getToken());
        putIfPresent(attributes, Constants.ACCESS_TOKEN, authRequest.getAccessToken());
        putIfPresent(attributes, Constants.CLOUD_AUTH, authRequest.getCloudAuth());
        putIfPresent(attributes, "cloud", authRequest.getCloud());
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler wsHandler, Exception exception) {
    }

    /**
     * 会话属性不接受 null 值
     */
    private void putIfPresent(Map<String, Object> attributes, String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
    }
}
