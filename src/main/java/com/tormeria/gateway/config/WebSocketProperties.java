/*
 * Binds settings under the "websocket" prefix: URL path patterns to handle, an on/off switch,
 * allowed cross-origin sources, and a buffer size and timeout. The constructor seeds default paths
 * and a wildcard origin before binding happens. Callers can read the lists as arrays or change
 * them through add and remove helpers that work directly on the live lists.
 */
package com.tormeria.gateway.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * WebSocket配置属性类
 *
 */
@Data
@Component
@ConfigurationProperties(prefix = "websocket")
public class WebSocketProperties {

    /**
     * 需要处理的URL路径列表
     */
    private List<String> handlerPaths = new ArrayList<>();

    /**
     * 是否启用
     */
    private boolean enabled = true;

    /**
     * 跨域允许的源
     */
    private List<String> allowedOrigins = new ArrayList<>();

    /**
     * WebSocket连接配置
     */
    private int bufferSize = 1024 * 1024; // 1MB
    private long timeout = 300000; // 5分钟

    public WebSocketProperties() {
        // 默认配置
        handlerPaths.add("/ws/**");
        handlerPaths.add("/websocket/**");
        // Without configured values, the lists hold two path patterns and a single wildcard
        // origin.
        allowedOrigins.add("*");
    }

    /**
     * 获取handlerPaths的数组形式
     */
    public String[] getHandlerPathsArray() {
        // Returns a new array sized to the list at the time of the call, so later changes to the
        // list do not show in it.
        return handlerPaths.toArray(new String[0]);
    }

    /**
     * 获取allowedOrigins的数组形式
     */
    public String[] getAllowedOriginsArray() {
        return allowedOrigins.toArray(new String[0]);
    }

    /**
     * 添加新的处理路径
     */
    public void addHandlerPath(String path) {
        // Null and duplicate paths are ignored, so each entry in the list stays unique.
        if (path != null && !handlerPaths.contains(path)) {
            handlerPaths.add(path);
        }
    }

    /**
     * 移除处理路径
     */
    public void removeHandlerPath(String path) {
        // Removes the first equal entry and does nothing if the path is absent.
        handlerPaths.remove(path);
    }

    /**
     * 添加允许的源
     */
    public void addAllowedOrigin(String origin) {
        if (origin != null && !allowedOrigins.contains(origin)) {
            allowedOrigins.add(origin);
        }
    }

    /**
     * 移除允许的源
     */
    public void removeAllowedOrigin(String origin) {
        allowedOrigins.remove(origin);
    }
}
