/*
 * Maps a few HTML pages to view names, serves the static and public classpath folders, and puts
 * LoginHandlerInterceptor in front of every other path. The interceptor checks only URIs
 * containing "/gateway/api/v1/". For those, the Token header must equal the value stored in Redis
 * under the key given by the id header; otherwise the request is stopped with the text "Please
 * login".
 */
package com.tormeria.gateway.config;

import com.alibaba.fastjson.JSON;
import com.tormeria.gateway.utils.RedisUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 主页等路径访问映射
 *
 *
 */
@Configuration
public class MyMvcConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(MyMvcConfig.class);

    @Autowired
    private RedisTemplate redisTemplate;

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        registry.addViewController("/").setViewName("index");
        registry.addViewController("/index.html").setViewName("index");
        registry.addViewController("/login.html").setViewName("login");
        registry.addViewController("/success.html").setViewName("success");

    }

    /**
     * A new interceptor instance is created here rather than taken from the context. The login
     * endpoint is excluded so a client can reach it without a token, and "/gateway" excludes only
     * that exact path, not its subpaths.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        // 拦截所有路径（含 druid），排除静态资源、首页、登录页
        registry.addInterceptor(new LoginHandlerInterceptor()).
                addPathPatterns("/**", "/druid/**")
                .excludePathPatterns(
                  "/",  "/error", "/webjars/**", "/static/**", "/public/**", "/index.html", "/login.html")
                // 排除 登录接口，网关接口
                .excludePathPatterns(
                        "/gateway/api/v1/login"
                        ,"/gateway"
                );

    }
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry){
        registry.addResourceHandler("/static/**").addResourceLocations("classpath:/static/");
        registry.addResourceHandler("/public/**").addResourceLocations("classpath:/public/");

    }




    protected class LoginHandlerInterceptor implements HandlerInterceptor {
        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object o) throws Exception {
            log.info("request请求地址path[{}] uri[{}]",request.getServletPath(),request.getRequestURI());
            //判断获取的地址
            String requestURI = request.getRequestURI();
            // Uses contains, not startsWith, so this segment anywhere in the URI triggers the
            // check; every other URI passes untouched.
            boolean contains = requestURI.contains("/gateway/api/v1/");
            if (contains) {
                String id = request.getHeader("id");
                String userToken = getUserToken(request.getHeader("Token"));
                // Token 须与登录时存入 Redis（键由 id 指定）的 token 一致
                String token = RedisUtil.get(id);
                // A null stored token never matches, because equals(null) is false, and the
                // literal string "undefined" is rejected even if Redis holds it.
                if (userToken != null && !userToken.equals("undefined") && userToken.equals(token)) {
                    return true;
                }
                // No status is set here, so the client receives the container's default status
                // with this body, and returning false stops the chain.
                response.getWriter().print("Please login");
                return false;
            }
            return true;
        }

        /**
         * Logs the header JSON-encoded, so a missing one shows as null, and returns it unchanged.
         */
        private String getUserToken(String userToken) {
            log.info("获取token==>{}", JSON.toJSONString(userToken));
            if (null == userToken) {
                return null;
            }
            return userToken;
        }

        private boolean checkAuth(String userId, String requestURI) {
            return true;
        }


        @Override
        public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

        }

        @Override
        public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {

        }
    }
}
