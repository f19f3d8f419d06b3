/*
 * Validates access tokens by delegating to NodeAccountClient, and builds an access-log record for
 * a gateway request that it posts to a logging endpoint. loggingStored reads headers, client IP,
 * URI and parameters from the Zuul request context synchronously, then hands the HTTP post to the
 * shared TaskExecutor. The logging URL is derived from the auth URL the caller passes in.
 */
package com.tormeria.gateway.service.Impl;

import com.alibaba.fastjson.JSON;
import com.tormeria.common.token.TokenJson;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.config.RequestWrapper;
import com.tormeria.gateway.filter.AuthorityFilter;
import com.tormeria.gateway.service.LoginCheck;
import com.tormeria.usercenter.client.NodeAccountClient;
import com.netflix.zuul.context.RequestContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * @Description  接口日志入库相关方法
 *
 */
@Service
public class LoginCheckToken implements LoginCheck {

    private static final Logger log = LoggerFactory.getLogger(LoginCheckToken.class);
    @Autowired
    private NodeAccountClient nodeAccountClient;

    @Autowired
    private TaskExecutor applicationTaskExecutor;

    @Override
    public BaseResponse check(String accessToken) {
        return nodeAccountClient.validateAccessToken(accessToken);
    }

    /**
     * 接口日志入库
     */
    @Override
    public void loggingStored(TokenJson tokenJson, RequestContext currentContext, String cloudDoctorAuthUrl) {
        // The request is read here, on the filter's thread, while it is still live; only the post
        // runs on the task executor, so an exception from posting never reaches the filter.
        HttpServletRequest request = currentContext.getRequest();
        RestTemplate restTemplate = new RestTemplate();
        // The logging host is the part of the auth URL before the first occurrence of cloud; for a
        // value a/b/cloud/c this yields a/b/, and if cloud is absent the whole URL is kept.
        String cloudUrl = StringUtils.substringBefore(cloudDoctorAuthUrl, "cloud");
        String loggingStoredUrl = cloudUrl + Constants.LOGGING_STORED_URL;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        Map<String, Object> map = new HashMap<>();
        String appCode = request.getHeader(Constants.APP_CODE);
        String channelSource = request.getHeader(Constants.CHANNEL_SOURCE);
        String cloudAuth = request.getHeader(Constants.CLOUD_AUTH);
        String ipAddress = AuthorityFilter.getIpAddress(request);
        String urlAddress = request.getRequestURI();
        final RequestWrapper requestWrapper = new RequestWrapper(request);
        String params = requestWrapper.getBody();
        String paramsGet = AuthorityFilter.getParamOfMethodGet(request);
        String requestParam;
        // GET query parameters take precedence; otherwise the body is logged, except for multipart
        // uploads, whose body is replaced by an empty string.
        if (StringUtils.isNotBlank(paramsGet)) {
            requestParam = paramsGet;
        } else {
            requestParam = params;
            //文件上传请求不记录参数
            if (StringUtils.isNotBlank(request.getContentType()) && request.getContentType().contains("multipart")) {
                requestParam = "";
            }
        }
        map.put("appCode", appCode);
        // channelSource falls back from the channel source header, to the cloud auth header, to
        // the fixed app channel constant, the first non-empty one winning.
        if (StringUtils.isNotEmpty(channelSource)) {
            map.put("channelSource", channelSource);
        } else {
            if (StringUtils.isNotEmpty(cloudAuth)) {
                map.put("channelSource", cloudAuth);
            } else {
                map.put("channelSource", Constants.APP_CHANNEL);
            }
        }
        map.put("ip", ipAddress);
        // Name and phone come from the already parsed token, so tokenJson must not be null.
        map.put("name", tokenJson.getName());
        map.put("phone", tokenJson.getAccountNo());
        map.put("reqUrl", urlAddress);
        map.put("reqParams", requestParam);
        log.info("httpEntity--->{}", JSON.toJSONString(map));
        // The map is sent as the request body and the response string is discarded.
        applicationTaskExecutor.execute(() -> restTemplate.postForObject(loggingStoredUrl, map, String.class));
    }


}
