/*
 * Provides a diagnostic GET endpoint that reads the white IP list and the ignore-URL list from
 * AuthorityConfig, logs them and returns them as a success response, which shows whether that
 * configuration was bound and injected.
 */
package com.tormeria.gateway.controller;

import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.config.AuthorityConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "测试接口")
@RestController
@RequestMapping("/test")
public class TestController {

    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private AuthorityConfig authorityConfig;

    @ApiOperation("测试自动装配")
    @GetMapping("/testAutoWired")
    public BaseResponse<String> testAutoWired(){
        List<String> whiteIpList = authorityConfig.getWhiteIpList();
        List<String> ignoreAuthUrl = authorityConfig.getIgnoreUrlList();
        log.info(whiteIpList.toString()+ignoreAuthUrl.toString());
        return BaseResponse.success(whiteIpList.toString()+ignoreAuthUrl.toString());
    }


}
