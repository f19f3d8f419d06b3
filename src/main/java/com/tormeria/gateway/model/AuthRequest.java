/*
 * Collects the credentials one request presents to the authentication service. withFields reads
 * the common fields through any name-to-value function, so HTTP headers, a handshake field map or
 * session attributes can feed it; callers then add the IP, url and params before build.
 * fromWebSocketHandshake prepares such a field map from a handshake request and keeps unknown
 * query parameters as extras.
 */
package com.tormeria.gateway.model;

import com.tormeria.gateway.common.Constants;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * 认证请求
 */
@Getter
@Builder
public class AuthRequest {

    /**
     * 握手时按此名称从请求头或查询参数读取的字段
     */
    private static final List<String> FIELD_NAMES = Arrays.asList(Constants.APP_CODE, Constants.CHANNEL_SOURCE,
            Constants.CLOUD_AUTH, Constants.CLOUD_TOKEN, Constants.ACCESS_TOKEN, "cloud", "sign", "params");

    private String ipAddress;
    private String url;
    private String appCode;
    private String channelSource;
    private String cloudAuth;
    private String token;
    private String accessToken;
    private String cloud;
    private String sign;
    private String params;
    /**
     * 其它额外参数
     */
    private Map<String, String> extraParams;

    public Map<String, String> getAllExtraParams() {
        return extraParams;
    }

    public String getExtraParam(String key) {
        return extraParams == null ? null : extraParams.get(key);
    }

    /**
     * 由WebSocket握手请求构建：字段先取同名请求头，否则取查询参数（浏览器无法设置WebSocket请求头）
     */
    public static AuthRequest fromWebSocketHandshake(ServerHttpRequest request) {
        Map<String, String> fields = new HashMap<>();
        Map<String, String> extra = new HashMap<>();
        // Only the first value of each query parameter is kept, percent-decoded as UTF-8; a
        // parameter without a value, as in ?flag, becomes an empty string. Known names go to
        // fields and the rest to extra, so ?token=a&room=5 gives token=a and an extra entry
        // room=5.
        UriComponentsBuilder.fromUri(request.getURI()).build().getQueryParams().forEach((name, values) -> {
            String value = UriUtils.decode(StringUtils.defaultString(values.get(0)), StandardCharsets.UTF_8);
            (FIELD_NAMES.contains(name) ? fields : extra).put(name, value);
        });
        // Headers are applied after the query and overwrite it, so a token header b beats
        // ?token=a; header values are not decoded.
        for (String name : FIELD_NAMES) {
            String header = request.getHeaders().getFirst(name);
            if (header != null) {
                fields.put(name, header);
            }
        }
        // X-Forwarded-For is kept whole. Only when it is blank and a remote address exists is the
        // socket IP used; otherwise the header value is kept as it is, even if null.
        String ipAddress = request.getHeaders().getFirst("X-Forwarded-For");
        if (StringUtils.isBlank(ipAddress) && request.getRemoteAddress() != null) {
            ipAddress = request.getRemoteAddress().getAddress().getHostAddress();
        }
        return withFields(fields::get)
                .ipAddress(ipAddress)
                .url(request.getURI().getPath())
                .params(fields.get("params"))
                .extraParams(extra)
                .build();
    }

    /**
     * 按名称（请求头、查询参数或WebSocket会话属性名）取认证字段
     */
    public static AuthRequestBuilder withFields(Function<String, String> field) {
        // Leaves ipAddress, url, params and extraParams unset for the caller to fill.
        return AuthRequest.builder()
                .appCode(field.apply(Constants.APP_CODE))
                .channelSource(field.apply(Constants.CHANNEL_SOURCE))
                .cloudAuth(field.apply(Constants.CLOUD_AUTH))
                .token(field.apply(Constants.CLOUD_TOKEN))
                .accessToken(field.apply(Constants.ACCESS_TOKEN))
                .cloud(field.apply("cloud"))
                .sign(field.apply("sign"));
    }
}
