/*
 * Zuul pre-filter that rejects requests whose parameter values contain any configured illegal
 * substring, replying directly instead of routing. run collects parameters from a parsed JSON body
 * or, through convertDataMap, from the servlet parameter map, then tests each value against
 * AuthorityConfig's list; the first match writes a JSON error body, stops routing and sets a
 * context flag.
 */
package com.tormeria.gateway.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.config.RequestWrapper;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
 * 网关层统一非法参数校验
 *
 */
@Component
@RefreshScope
public class IllegalParamFilter extends ZuulFilter {

    private static final Logger log = LoggerFactory.getLogger(IllegalParamFilter.class);

    @Autowired
    private AuthorityConfig authorityConfig;

    @Override
    public boolean shouldFilter() {
        // Runs only when checking is enabled and the illegal list is non-empty.
        boolean enabled = authorityConfig.isEnabled();
        if (enabled) {
            if (!authorityConfig.getIllegalParamList().isEmpty()) {
                return true;
            }

        }
        return false;
    }

    @Override
    public Object run() {
        RequestContext currentContext = RequestContext.getCurrentContext();
        Map<String, Object> params;
        HttpServletRequest request = currentContext.getRequest();
        // Multipart requests pass unchecked; content types are tested by substring.
        if (StringUtils.isNotBlank(request.getContentType()) && request.getContentType().contains("multipart")) {
            log.info("请求类型multipart,不做校验");
            return null;
        }
        if (StringUtils.isNotBlank(request.getContentType()) && request.getContentType().contains("application/json")) {
            // 请求体为数组时整体作为一个值校验
            Object body = JSON.parse(new RequestWrapper(request).getBody());
            // An array body becomes one entry named body; an object body is its own map, and
            // nested values are checked through their JSON text, keys included.
            params = body instanceof JSONArray ? Collections.singletonMap("body", body) : (JSONObject) body;
        } else {
            params = convertDataMap(request);
        }
        log.info("参数{}", params);
        if (params != null && !params.isEmpty()) {
            for (Object key : params.keySet()) {
                // Null values become empty strings, and blank values are skipped.
                String paramValue = Objects.toString(params.get(key), "");
                // Matching is case-sensitive substring search: with entry "<", the value "a<b"
                // matches. Only the first match found is reported.
                for (String illegalchar : authorityConfig.getIllegalParamList()) {
                    if (StringUtils.isNotBlank(paramValue) && paramValue.contains(illegalchar)) {
                        log.error("非法请求：参数{}的值{}包含非法字符{}", key, paramValue, illegalchar);
                        HttpServletResponse response = currentContext.getResponse();
                        response.setContentType("application/json;charset=utf-8");
                        // Disabling the Zuul response stops routing, so the status and body set
                        // here go to the client; the error is signalled by code 1110002 in the
                        // body, not by HTTP status.
                        currentContext.setSendZuulResponse(false);
                        // 设置响应状态码（例如：200 OK）
                        currentContext.setResponseStatusCode(HttpServletResponse.SC_OK);
                        // JSON.toJSONString escapes quotes in the key and value, keeping the body
                        // valid JSON.
                        currentContext.setResponseBody("{\"data\":\"unauthorized\",\"code\":1110002, \"msg\":" + JSON.toJSONString("请求参数'" + key + "'的值'" + paramValue + "'包含非法字符'" + illegalchar + "'") + "}");
                        //在RequestContext中标记本次请求已被非法参数校验拦截
                        currentContext.set(Constants.ILLEGAL_PARAM_FILTER_FLAG, true);
                        return null;
                    }
                }
            }
            log.info("参数{}通过校验", params);
        } else {
            log.info("参数为空,无需校验");
        }


        return null;
    }

    @Override
    public String filterType() {
        //pre: 可以在请求被路由之前调用
        return "pre";
    }

    /**
     * At -1 it runs after ResourceAccessFilter (-5), but does not check that filter's flag.
     */
    @Override
    public int filterOrder() {
        //数值越小越先执行
        return -1;
    }

    /**
     * Multi-valued parameters are joined with commas, e.g. tag=a&tag=b gives "a,b", so a listed
     * comma matches any multi-valued parameter.
     */
    private Map<String, Object> convertDataMap(HttpServletRequest request) {
        //将reqeust中的参数转换为map
        Map<String, String[]> properties = request.getParameterMap();
        Map<String, Object> returnMap = new HashMap<>();
        Iterator<Map.Entry<String, String[]>> entries = properties.entrySet().iterator();
        String value = "";
        while (entries.hasNext()) {
            Map.Entry<String, String[]> entry = entries.next();
            String name = entry.getKey();
            Object valueObj = entry.getValue();
            if (null == valueObj) {
                value = "";
            } else if (valueObj instanceof String[]) {
                String[] values = (String[]) valueObj;
                // 多值参数以逗号拼接
                value = String.join(",", values);
            } else {
                value = valueObj.toString();
            }
            returnMap.put(name, value);
        }
        return returnMap;
    }


}
