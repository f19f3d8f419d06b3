/*
 * Feign client named auth; its URL comes from the authUrl property and its endpoints from
 * AuthFeignClient.
 */
package com.tormeria.gateway.service;

import com.tormeria.client.feignclient.AuthFeignClient;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "auth", url = "${authUrl}")
public interface AuthFeignClientAPI extends AuthFeignClient {
}
