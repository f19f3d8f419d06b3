/*
 * Declares the servlet-level beans in front of the proxy: a CORS filter that accepts any origin,
 * header and method with credentials, a registration binding IgnoreAuthFilter to the
 * authentication-free URL patterns held by AuthorityConfig, an IErrorFilter, and multipart upload
 * limits taken from MultipartConfig.
 */
package com.tormeria.gateway.config;

import com.tormeria.gateway.filter.IErrorFilter;
import com.tormeria.gateway.filter.IgnoreAuthFilter;

import java.util.List;

import javax.servlet.MultipartConfigElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

/**
 * 过滤器配置
 */
@Configuration
public class FilterAddConfig {

    @Autowired
    private IgnoreAuthFilter ignoreAuthFilter;

    @Autowired
    private AuthorityConfig authorityConfig;

    @Autowired
    private MultipartConfig multipartConfig;


    /**
     * 跨域配置
     *
     * @return
     */
    @Bean
    public CorsFilter createFilter() {
        //添加自己的过滤器并且设置url，这里主要处理跨域的问题
        final UrlBasedCorsConfigurationSource urlBasedCorsConfigurationSource = new UrlBasedCorsConfigurationSource();
        final CorsConfiguration corsConfiguration = new CorsConfiguration();
        corsConfiguration.setAllowCredentials(true);
        corsConfiguration.addAllowedHeader("*");
        corsConfiguration.addAllowedOrigin("*");
        corsConfiguration.addAllowedMethod("*");
        urlBasedCorsConfigurationSource.registerCorsConfiguration("/**", corsConfiguration);
        return new CorsFilter(urlBasedCorsConfigurationSource);
    }

    /**
     * 注册无身份认证的拦截url
     *
     * @return
     */
    @Bean
    public FilterRegistrationBean registerFilter() {
        // AuthorityConfig is fully initialised before injection, so its init has already run, but
        // the patterns are copied into an array once here; entries added to the list later do not
        // reach this registration.
        final FilterRegistrationBean<IgnoreAuthFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(ignoreAuthFilter);
        final List<String> ignoreAuthUrl = authorityConfig.getIgnoreUrlList();
        registration.addUrlPatterns(ignoreAuthUrl.toArray(new String[0]));
        registration.setName(ignoreAuthFilter.getClass().getSimpleName());
        // Order 1 places this filter ahead of registered filters with higher order values.
        registration.setOrder(1);
        return registration;
    }

    /**
     * 获取异常拦截器
     *
     * @return
     */
    @Bean
    public IErrorFilter iErrorFilter() {
        // Built with no fields set, so the filter keeps its builder defaults.
        return IErrorFilter.builder().build();
    }

    /**
     * 获取上传文件时的配置
     *
     * @return
     */
    @Bean
    public MultipartConfigElement multipartConfigElement() {
        MultipartConfigFactory factory = new MultipartConfigFactory();
        //单个文件最大
        factory.setMaxFileSize(multipartConfig.getMaxFileSize()); //KB,MB
        /// 设置总上传数据总大小
        factory.setMaxRequestSize(multipartConfig.getMaxRequestSize());
        //Sets the size threshold after which files will be written to disk.
        factory.setFileSizeThreshold(multipartConfig.getFileSizeThreshold());
        //Sets the directory location where files will be stored.
        factory.setLocation(multipartConfig.getLocation());
        return factory.createMultipartConfig();
    }
}
