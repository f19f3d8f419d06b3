/*
 * Servlet filter that puts the skip-authentication attribute from Constants on every request it
 * sees and then passes the request on, so code further down the chain can read that attribute.
 */
package com.tormeria.gateway.filter;

import com.tormeria.gateway.common.Constants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IgnoreAuthFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(IgnoreAuthFilter.class);

    public IgnoreAuthFilter() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        log.info("添加跳过鉴权标识过滤器{}初始化", filterConfig.getFilterName());
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        //设置跳过鉴权标识
        servletRequest.setAttribute(Constants.IGNORE_AUTH_TAG, Constants.IGNORE_AUTH_VALUE);
        // The attribute is set before this call because all downstream handling runs inside it;
        // this filter never blocks a request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {

    }
}
