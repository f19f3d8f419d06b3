/*
 * Proxies a client's WebSocket session to a backend service instance. The request path is matched
 * against the configured Zuul routes, and the route's service is resolved through service
 * discovery. A client handshake is then made to the first instance, carrying selected headers
 * copied from the original handshake. The backend session is stored in a concurrent map keyed by
 * the client session id: forwardMessage looks it up to push client messages onward, and
 * BackendWebSocketHandler sends backend messages back to the client. Closing is passed on in both
 * directions, and establishBackendConnection must finish before forwardMessage can deliver
 * anything for that client.
 */
package com.tormeria.gateway.service;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;

/**
 * WebSocket后端服务连接服务
 *
 * 负责建立和管理与后端微服务的WebSocket连接
 */
@Service
public class WebSocketBackendService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketBackendService.class);

    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired
    private ZuulProperties zuulProperties;

    /**
     * WebSocket客户端
     */
    private final WebSocketClient webSocketClient = new StandardWebSocketClient();

    /**
     * 会话映射：网关会话ID -> 后端WebSocket会话
     */
    private final Map<String, WebSocketSession> backendSessions = new ConcurrentHashMap<>();

    /**
     * 建立后端WebSocket连接
     *
     * @param clientSession 客户端WebSocket会话
     * @param requestPath   请求路径
     */
    public void establishBackendConnection(WebSocketSession clientSession, String requestPath) {
        // Each failure path closes the client with SERVICE_RESTARTED (close code 1012) and a
        // reason, so a client whose backend cannot be reached is closed rather than left open.
        try {
            // 1. 确定目标服务和转发路径
            ServiceRouteInfo routeInfo = determineServiceRouteFromZuulRoutes(requestPath);
            if (routeInfo == null) {
                log.error("无法确定目标服务，路径: {}", requestPath);
                clientSession.close(CloseStatus.SERVICE_RESTARTED.withReason("无法确定目标服务"));
                return;
            }

            // 2. 获取后端服务地址
            String backendWebSocketUrl = getBackendWebSocketUrl(routeInfo.getServiceName(), routeInfo.getForwardPath());
            if (backendWebSocketUrl == null) {
                log.error("无法获取后端WebSocket URL，服务: {}", routeInfo.getServiceName());
                clientSession.close(CloseStatus.SERVICE_RESTARTED.withReason("后端服务不可用"));
                return;
            }

            log.info("建立后端WebSocket连接 - 客户端: {}, 目标: {}",
                    clientSession.getId(), backendWebSocketUrl);

            // 3. 建立后端WebSocket连接
            WebSocketHttpHeaders forwardHeaders = buildForwardHeaders(clientSession);

            // get() blocks the calling thread until the backend handshake completes, and a failed
            // handshake surfaces as an exception handled by the catch below. The handler is bound
            // to this client session, so backend messages flow back to it.
            WebSocketSession backendSession = webSocketClient.doHandshake(
                    new BackendWebSocketHandler(clientSession),
                    forwardHeaders,
                    URI.create(backendWebSocketUrl)).get();

            // The entry is registered only after the handshake finishes, so messages forwarded
            // before then find no backend and are dropped with a warning.
            backendSessions.put(clientSession.getId(), backendSession);
            // 握手期间客户端已断开时，清理已在放入前执行过，这里补做
            if (!clientSession.isOpen()) {
                cleanupConnection(clientSession.getId());
            }

            log.info("后端WebSocket连接建立成功 - 客户端: {}, 后端: {}",
                    clientSession.getId(), backendSession.getId());

        } catch (Exception e) {
            log.error("建立后端WebSocket连接失败 - 客户端: {}", clientSession.getId(), e);
            try {
                clientSession.close(CloseStatus.SERVICE_RESTARTED.withReason("连接后端服务失败"));
            } catch (Exception ex) {
                log.error("关闭客户端连接失败", ex);
            }
        }
    }

    /**
     * 转发消息到后端
     *
     * @param clientSessionId 客户端会话ID
     * @param message         消息内容
     */
    public void forwardMessage(String clientSessionId, WebSocketMessage<?> message) {
        // A missing or closed backend session means the message is discarded; nothing is queued or
        // retried.
        WebSocketSession backendSession = backendSessions.get(clientSessionId);
        if (backendSession != null && backendSession.isOpen()) {
            try {
                backendSession.sendMessage(message);
                log.debug("消息转发到后端 - 客户端: {}, 后端: {}", clientSessionId, backendSession.getId());
            } catch (Exception e) {
                log.error("转发消息到后端失败 - 客户端: {}", clientSessionId, e);
                // A failed send tears down only the backend side here. The client is closed
                // afterwards if closing the backend reaches the handler's afterConnectionClosed.
                cleanupConnection(clientSessionId);
            }
        } else {
            log.warn("后端连接不可用 - 客户端: {}", clientSessionId);
        }
    }

    /**
     * 构建转发请求头
     * 从客户端的WebSocket握手请求中提取Headers并转发到后端
     */
    private WebSocketHttpHeaders buildForwardHeaders(WebSocketSession clientSession) {
        WebSocketHttpHeaders forwardHeaders = new WebSocketHttpHeaders();

        // 1. 从WebSocket会话属性中获取原始的握手请求Headers
        ServerHttpRequest handshakeRequest = (ServerHttpRequest) clientSession.getAttributes().get("handshakeRequest");
        if (handshakeRequest != null) {
            HttpHeaders originalHeaders = handshakeRequest.getHeaders();

            log.info("开始构建转发Headers，原始Headers数量: {}", originalHeaders.size());

            // 2. 筛选并转发业务相关的Headers（排除系统和代理相关的Headers）
            originalHeaders.forEach((headerName, headerValues) -> {
                if (!isSystemHeader(headerName) && headerValues != null && !headerValues.isEmpty()) {
                    // Only the first value of a multi-valued header is copied, so a header sent
                    // with values a and b reaches the backend as a alone.
                    String headerValue = headerValues.get(0); // 取第一个值
                    forwardHeaders.add(headerName, headerValue);
                    log.debug("转发Header: {}", headerName);
                }
            });

            log.info("构建完成，转发Headers数量: {}", forwardHeaders.size());
            if (!forwardHeaders.isEmpty()) {
                log.info("转发的Headers: {}", forwardHeaders.keySet());
            }
        } else {
            log.warn("无法获取握手请求信息，将使用空Headers");
        }

        return forwardHeaders;
    }

    /**
     * 判断是否为系统Header（需要过滤的）
     */
    private boolean isSystemHeader(String headerName) {
        // Null names count as system headers, so they are never copied.
        if (headerName == null) {
            return true;
        }

        // The comparison ignores case: Sec-WebSocket-Key and SEC-WEBSOCKET-KEY both match the
        // prefix test below, as do mixed-case forms of the listed names.
        String lowerName = headerName.toLowerCase();

        // 过滤WebSocket握手相关的Headers
        if (lowerName.startsWith("sec-websocket")) {
            return true;
        }

        // 过滤代理相关的Headers
        if (lowerName.equals("connection") ||
                lowerName.equals("upgrade") ||
                lowerName.equals("host") ||
                lowerName.equals("user-agent") ||
                lowerName.equals("accept") ||
                lowerName.equals("accept-encoding") ||
                lowerName.equals("accept-language") ||
                lowerName.equals("cache-control") ||
                lowerName.equals("pragma") ||
                lowerName.equals("origin") ||
                lowerName.equals("x-forwarded-for") ||
                lowerName.equals("x-real-ip") ||
                lowerName.equals("date") ||
                lowerName.equals("transfer-encoding")) {
            return true;
        }

        return false;
    }

    /**
     * 清理连接
     */
    public void cleanupConnection(String clientSessionId) {
        // remove on the concurrent map hands the session to only one caller, so concurrent
        // cleanups close the backend at most once. Calling again, or with an unknown id, does
        // nothing.
        WebSocketSession backendSession = backendSessions.remove(clientSessionId);
        if (backendSession != null && backendSession.isOpen()) {
            try {
                backendSession.close();
                log.info("清理后端连接 - 客户端: {}, 后端: {}", clientSessionId, backendSession.getId());
            } catch (Exception e) {
                log.error("关闭后端连接失败", e);
            }
        }
    }

    /**
     * 基于Zuul路由配置确定目标服务和转发路径
     */
    private ServiceRouteInfo determineServiceRouteFromZuulRoutes(String requestPath) {
        Map<String, ZuulProperties.ZuulRoute> routes = zuulProperties.getRoutes();

        for (Map.Entry<String, ZuulProperties.ZuulRoute> entry : routes.entrySet()) {
            ZuulProperties.ZuulRoute route = entry.getValue();
            String routePath = route.getPath();

            // 检查路径是否匹配（支持/**和/*通配符）
            if (isPathMatching(requestPath, routePath)) {
                // 计算转发路径
                String forwardPath = route.isStripPrefix() ? calculateForwardPath(requestPath, routePath) : requestPath;
                log.debug("路径匹配 - 请求: {}, 路由: {}, 服务: {}, 转发路径: {}",
                        requestPath, routePath, route.getServiceId(), forwardPath);
                return new ServiceRouteInfo(route.getServiceId(), forwardPath);
            }
        }

        log.warn("未找到匹配的Zuul路由 - 请求路径: {}", requestPath);
        // null tells the caller to close the client with a reason.
        return null;
    }

    /**
     * 计算转发路径（去掉路由前缀）
     */
    private String calculateForwardPath(String requestPath, String routePath) {
        if (routePath.endsWith("/**")) {
            String prefix = routePath.substring(0, routePath.length() - 3); // 去掉 /**
            if (requestPath.startsWith(prefix)) {
                return requestPath.substring(prefix.length());
            }
        } else if (routePath.endsWith("/*")) {
            String prefix = routePath.substring(0, routePath.length() - 2); // 去掉 /*
            if (requestPath.startsWith(prefix)) {
                return requestPath.substring(prefix.length());
            }
        }

        // 默认情况，返回原始路径
        return requestPath;
    }

    /**
     * 服务路由信息
     */
    private static class ServiceRouteInfo {
        private final String serviceName;
        private final String forwardPath;

        public ServiceRouteInfo(String serviceName, String forwardPath) {
            this.serviceName = serviceName;
            this.forwardPath = forwardPath;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getForwardPath() {
            return forwardPath;
        }
    }

    /**
     * 检查路径匹配（支持通配符）
     */
    private boolean isPathMatching(String requestPath, String routePath) {
        // 支持 /** 通配符（按路径段匹配）
        if (routePath.endsWith("/**")) {
            String prefix = routePath.substring(0, routePath.length() - 3); // 移除 "/**"
            return requestPath.equals(prefix) || requestPath.startsWith(prefix + "/");
        }

        // 支持 /* 通配符（只匹配一级）
        if (routePath.endsWith("/*")) {
            String prefix = routePath.substring(0, routePath.length() - 2); // 移除 "/*"
            return requestPath.startsWith(prefix + "/") && requestPath.indexOf('/', prefix.length() + 1) < 0;
        }

        // 精确匹配
        return requestPath.equals(routePath);
    }

    /**
     * 获取后端WebSocket URL
     */
    private String getBackendWebSocketUrl(String serviceName, String forwardPath) {
        try {
            log.info("查找服务实例 - 服务名: {}, 转发路径: {}", serviceName, forwardPath);

            List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
            // An empty list ends in null so the caller closes the client; the list of all known
            // services is logged and otherwise unused.
            if (instances.isEmpty()) {
                log.error("未找到服务实例: {}", serviceName);

                // 尝试获取所有可用服务
                List<String> services = discoveryClient.getServices();
                log.info("当前可用的服务列表: {}", services);

                return null;
            }

            ServiceInstance instance = instances.get(0);
            String protocol = instance.isSecure() ? "wss" : "ws";

            // 使用转发路径
            String webSocketUrl = String.format("%s://%s:%d%s",
                    protocol, instance.getHost(), instance.getPort(), forwardPath);
            log.debug("后端WebSocket URL: {}", webSocketUrl);
            return webSocketUrl;
        } catch (Exception e) {
            // A discovery failure maps to null, the same signal as finding no instances.
            log.error("获取后端WebSocket URL失败: {}", serviceName, e);
            return null;
        }
    }

    /**
     * 后端WebSocket处理器
     */
    public class BackendWebSocketHandler implements WebSocketHandler {
        /**
         * As an inner class, the handler can clear entries from the enclosing service's
         * backendSessions when the backend closes.
         */
        private final WebSocketSession clientSession;

        public BackendWebSocketHandler(WebSocketSession clientSession) {
            this.clientSession = clientSession;
        }

        @Override
        public void afterConnectionEstablished(WebSocketSession session) throws Exception {
            log.info("后端WebSocket连接建立 - 后端: {}, 客户端: {}",
                    session.getId(), clientSession.getId());
        }

        @Override
        public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
            // 将后端消息转发到客户端
            if (clientSession.isOpen()) {
                clientSession.sendMessage(message);
                log.debug("转发后端消息到客户端 - 后端: {}, 客户端: {}",
                        session.getId(), clientSession.getId());
            } else {
                log.warn("客户端连接已关闭，无法转发消息 - 后端: {}", session.getId());
                // Closing the backend here leads to afterConnectionClosed, which removes the map
                // entry.
                session.close();
            }
        }

        @Override
        public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
            // A transport error closes the client with SERVICE_RESTARTED; removing the map entry
            // is left to afterConnectionClosed.
            log.error("后端WebSocket传输错误 - 后端: {}, 客户端: {}",
                    session.getId(), clientSession.getId(), exception);

            // 关闭客户端连接
            if (clientSession.isOpen()) {
                try {
                    clientSession.close(CloseStatus.SERVICE_RESTARTED.withReason("后端服务连接错误"));
                } catch (Exception e) {
                    log.error("关闭客户端连接失败", e);
                }
            }
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
            // The map entry is dropped first so forwardMessage stops finding this backend. The
            // backend's close status then goes to the client unchanged, so a 1000 normal closure
            // from the backend reaches the client as 1000.
            log.info("后端WebSocket连接关闭 - 后端: {}, 客户端: {}, 状态: {}",
                    session.getId(), clientSession.getId(), closeStatus);

            // 清理映射
            backendSessions.remove(clientSession.getId());

            // 关闭客户端连接
            if (clientSession.isOpen()) {
                try {
                    clientSession.close(closeStatus);
                } catch (Exception e) {
                    log.error("关闭客户端连接失败", e);
                }
            }
        }

        @Override
        public boolean supportsPartialMessages() {
            // Returning false makes Spring deliver each backend message whole, so the client
            // receives complete messages rather than fragments.
            return false;
        }
    }
}
