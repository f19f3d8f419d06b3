/*
 * Exposes a Spring StringRedisTemplate through static methods. The template is stored in a static
 * field when Spring calls the setter on this bean, so the static methods work only after that bean
 * exists.
 */
package com.tormeria.gateway.utils;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 静态工具
 */
@Component
public class RedisUtil {

    private static StringRedisTemplate stringRedisTemplate;

    @Autowired
    public void setStringRedisTemplate(StringRedisTemplate stringRedisTemplate) {
        RedisUtil.stringRedisTemplate = stringRedisTemplate;
    }

    public static String get(String key) {
        // A null key returns null without touching Redis.
        return key == null ? null : stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * @param time 有效期，单位小时
     */
    public static void set(String key, String value, Long time) {
        stringRedisTemplate.opsForValue().set(key, value, time, TimeUnit.HOURS);
    }
}
