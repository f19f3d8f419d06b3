/*
 * Starts the Spring Boot gateway with a Zuul proxy, Feign clients, async method support and
 * component scanning across the whole com.tormeria package tree.
 */
package com.tormeria.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 程序入口
 */
@EnableZuulProxy
@SpringBootApplication
@RefreshScope
@EnableFeignClients(basePackages = "com.tormeria")
@ComponentScan(basePackages = "com.tormeria")
@EnableAsync
public class ByhNodeGatewayApplication {
    public static void main(String[] args) {
        // Boots the context, so every bean found under com.tormeria is created here.
        SpringApplication.run(ByhNodeGatewayApplication.class, args);
    }
}
