package com.tormeria.usercenter.client;

import com.tormeria.common.token.TokenJson;
import com.tormeria.framework.response.BaseResponse;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 替身：代替厂商节点用户中心的 Feign 客户端，地址取自配置 usercenter.url。
 */
@FeignClient(name = "node-account", url = "${usercenter.url}")
public interface NodeAccountClient {

    @PostMapping("/account/validateAccessToken")
    BaseResponse<TokenJson> validateAccessToken(@RequestParam("accessToken") String accessToken);
}
