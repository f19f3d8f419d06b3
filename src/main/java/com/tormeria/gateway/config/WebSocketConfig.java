/*
 * Registers the WebSocket proxy handler on the configured paths, behind the handshake
 * authentication interceptor and an allowed-origins list, and sizes the servlet WebSocket
 * container. When the properties say WebSocket is disabled, registration is skipped and only a log
 * line is written, but the container bean below is still created. Paths and origins are read from
 * the properties as arrays.
 */
package com.tormeria.gateway.config;

import com.tormeria.gateway.websocket.WebSocketHandshakeAuthInterceptor;
import com.tormeria.gateway.websocket.WebSocketProxyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * WebSocket代理注册
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketConfig.class);

    @Autowired
    private WebSocketProperties webSocketProperties;

    @Autowired
    private WebSocketProxyHandler webSocketProxyHandler;

    @Autowired
    private WebSocketHandshakeAuthInterceptor webSocketHandshakeAuthInterceptor;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        if (!webSocketProperties.isEnabled()) {
            log.info("WebSocket代理未启用");
            return;
        }
        log.info("注册WebSocket代理路径: {}", webSocketProperties.getHandlerPaths());
        // The interceptor runs before the upgrade, so a client that fails authentication never
        // reaches the proxy handler.
        registry.addHandler(webSocketProxyHandler, webSocketProperties.getHandlerPathsArray())
                .setAllowedOrigins(webSocketProperties.getAllowedOriginsArray())
                .addInterceptors(webSocketHandshakeAuthInterceptor);
    }

    /**
     * WebSocket容器缓冲区大小与空闲超时
     */
    @Bean
    public ServletServerContainerFactoryBean createWebSocketContainer() {
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        // Text and binary messages share one buffer limit; the container reads the idle timeout in
        // milliseconds.
        container.setMaxTextMessageBufferSize(webSocketProperties.getBufferSize());
        container.setMaxBinaryMessageBufferSize(webSocketProperties.getBufferSize());
        container.setMaxSessionIdleTimeout(webSocketProperties.getTimeout());
        return container;
    }
}
