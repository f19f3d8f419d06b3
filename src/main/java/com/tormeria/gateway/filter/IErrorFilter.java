/*
 * Turns any exception raised inside the Zuul chain into a JSON reply with HTTP 500, carrying the
 * unknown-system-error code and message. It then clears the stored throwable.
 */
package com.tormeria.gateway.filter;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.gateway.enums.ErrorEnum;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import javax.servlet.http.HttpServletResponse;

import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网关异常统一处理：在 SendErrorFilter 之前执行，返回统一 JSON
 */
@Builder
public class IErrorFilter extends ZuulFilter {

    private static final Logger log = LoggerFactory.getLogger(IErrorFilter.class);

    @Override
    public String filterType() {
        return "error";
    }

    @Override
    public int filterOrder() {
        //SendErrorFilter 为 0
        return -1;
    }

    @Override
    public boolean shouldFilter() {
        // Runs only when an earlier filter or the forward left a throwable in the request context.
        return RequestContext.getCurrentContext().getThrowable() != null;
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        log.error("网关转发异常,请求地址:{}", ctx.getRequest().getRequestURI(), ctx.getThrowable());
        JSONObject body = new JSONObject(true);
        // The body holds only code and msg, kept in insertion order because the JSONObject is
        // created ordered.
        body.put("code", Integer.valueOf(ErrorEnum.SYSYTEM_UNKNOW.getErrCode()));
        body.put("msg", ErrorEnum.SYSYTEM_UNKNOW.getMsg());
        ctx.getResponse().setContentType("application/json;charset=utf-8");
        ctx.setResponseStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        ctx.setResponseBody(body.toJSONString());
        //已处理异常，不再交给 SendErrorFilter，由 SendResponseFilter 输出
        ctx.remove("throwable");
        return null;
    }
}
