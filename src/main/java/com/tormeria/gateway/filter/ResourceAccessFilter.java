/*
 * Zuul pre-filter that, when AuthorityConfig's resource flag is on, blocks any request whose URI
 * contains one of a fixed set of internal tool paths, replying 403 with a plain-text message
 * instead of routing. It also sets a flag in the request context so later code can see the request
 * was blocked here.
 */
package com.tormeria.gateway.filter;

import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.config.AuthorityConfig;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * 限制内部swagger等资源的访问
 */
@Component
@RefreshScope
public class ResourceAccessFilter extends ZuulFilter {

    private static final Logger log = LoggerFactory.getLogger(ResourceAccessFilter.class);

    @Autowired
    private AuthorityConfig authorityConfig;

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // At -5 it runs before IllegalParamFilter, whose order is -1.
        return -5;
    }

    @Override
    public boolean shouldFilter() {
        boolean resourceFlag = authorityConfig.isResourceFlag();
        log.info("ResourceAccessFilter_resourceFlag:{}",resourceFlag);
        return resourceFlag;
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();

        // 获取当前请求的URI
        String requestURI = request.getRequestURI();
        // 检查请求路径是否包含Swagger、druid、actuator等内部资源路径
        String[] pathsToMatch = {"/druid", "/v2/api-docs", "/swagger-resources", "/swagger-ui.html", "/actuator"};
        for (String path : pathsToMatch) {
            // Matching is by substring anywhere in the URI, so /api/druid-report or
            // /app/actuator/health are blocked as well; the first listed path found decides.
            if (requestURI.contains(path)) {
                // 如果请求内部资源路径，设置响应状态为 403 Forbidden
                ctx.setResponseStatusCode(HttpServletResponse.SC_FORBIDDEN);
                ctx.addZuulResponseHeader("Content-Type", "text/plain;charset=UTF-8");
                ctx.setResponseBody("You do not have permission to access this resource.");
                // Zuul's route filters skip requests with this set false, so the 403 built here is
                // what the client receives.
                ctx.setSendZuulResponse(false); // 不继续向后传递请求
                ctx.set(Constants.RESOURCE_ACCESS_FILTER_FLAG, true);
                return null;
            }
        }
        return null;
    }
}
