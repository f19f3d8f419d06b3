/*
 * Runs as a Zuul pre filter on routed requests that are not whitelisted and were not already
 * stopped by the illegal-parameter or resource-access filters. It gathers the auth fields from the
 * request headers, the client IP and the request parameters into an AuthRequest and hands it to
 * AuthenticationService. A failed result ends the request with a JSON refusal instead of
 * forwarding it. A successful result that carries data is converted to a TokenJson and passed to
 * LoginCheck together with the configured cloud doctor auth URL.
 */
package com.tormeria.gateway.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.common.token.TokenJson;
import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.config.RequestWrapper;
import com.tormeria.gateway.enums.ErrorEnum;
import com.tormeria.gateway.model.AuthRequest;
import com.tormeria.gateway.model.AuthResult;
import com.tormeria.gateway.service.AuthenticationService;
import com.tormeria.gateway.service.LoginCheck;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * 网关层统一身份认证
 */
@Component
@RefreshScope
public class AuthorityFilter extends ZuulFilter {

    private static final Logger log = LoggerFactory.getLogger(AuthorityFilter.class);

    /**
     * 代理服务器转发的客户端IP请求头
     */
    private static final String[] IP_HEADERS = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
            "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR", "X-Real-IP"};

    @Autowired
    private AuthorityConfig authorityConfig;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private LoginCheck loginCheckToken;

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        //在 IllegalParamFilter 之后执行
        return 0;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // The marker is read from a request attribute; a missing attribute is null, does not
        // match, and the request goes on to be checked.
        if (Objects.equals(ctx.getRequest().getAttribute(Constants.IGNORE_AUTH_TAG), Constants.IGNORE_AUTH_VALUE)) {
            log.info("请求{}在白名单中,跳过鉴权", ctx.getRequest().getRequestURI());
            return false;
        }
        //已被非法参数或资源访问filter拦截的请求不再鉴权
        return !ctx.containsKey(Constants.ILLEGAL_PARAM_FILTER_FLAG) && !ctx.containsKey(Constants.RESOURCE_ACCESS_FILTER_FLAG);
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        // A GET uses the raw query string, e.g. x=1 for /api/secure?x=1; any other method starts
        // from null.
        String params = getParamOfMethodGet(request);
        //文件上传请求不取参数
        if (StringUtils.isBlank(params) && !StringUtils.contains(request.getContentType(), "multipart")) {
            // Reached for non-GET requests and for a GET without a query. A null content type
            // counts as not multipart, so its body is read as UTF-8 text; a JSON POST, for
            // example, yields {"name":"abc"}.
            params = new RequestWrapper(request).getBody();
        }
        // Header lookup fills the credential fields; url is the request URI without the query
        // string.
        AuthRequest authRequest = AuthRequest.withFields(request::getHeader)
                .ipAddress(getIpAddress(request))
                .url(request.getRequestURI())
                .params(params)
                .build();
        AuthResult result = authenticationService.authenticate(authRequest);
        if (!result.isSuccess()) {
            log.error("鉴权失败：请求{},原因{}", request.getRequestURI(), result.getMessage());
            JSONObject body = new JSONObject(true);
            body.put("data", "unauthorized");
            body.put("code", Integer.valueOf(ErrorEnum.NO_PERMISSION.getErrCode()));
            body.put("msg", result.getMessage());
            ctx.getResponse().setContentType("application/json;charset=utf-8");
            // Stopping the Zuul response prevents forwarding. The refusal still goes out with HTTP
            // 200, so callers must read the code field to see the failure.
            ctx.setSendZuulResponse(false);
            ctx.setResponseStatusCode(HttpServletResponse.SC_OK);
            ctx.setResponseBody(body.toJSONString());
            return null;
        }
        if (result.getData() != null) {
            // Serialising and parsing again converts whatever object the service returned into a
            // TokenJson.
            TokenJson tokenJson = JSON.parseObject(JSON.toJSONString(result.getData()), TokenJson.class);
            loginCheckToken.loggingStored(tokenJson, ctx, authorityConfig.getCloudDoctorAuthUrl());
        }
        return null;
    }

    /**
     * 获取客户端真实IP
     */
    public static String getIpAddress(HttpServletRequest request) {
        for (String header : IP_HEADERS) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip;
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * GET 请求的查询参数，其它请求返回 null
     */
    public static String getParamOfMethodGet(HttpServletRequest request) {
        return "GET".equalsIgnoreCase(request.getMethod()) ? request.getQueryString() : null;
    }
}
