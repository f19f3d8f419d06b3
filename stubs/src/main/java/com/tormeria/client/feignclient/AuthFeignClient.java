package com.tormeria.client.feignclient;

/**
 * 替身：代替厂商认证中心的 Feign 接口；本项目不调用它的任何成员，故为空接口。
 */
public interface AuthFeignClient {
}
