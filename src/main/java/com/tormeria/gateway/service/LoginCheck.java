package com.tormeria.gateway.service;

import com.tormeria.common.token.TokenJson;
import com.tormeria.framework.response.BaseResponse;
import com.netflix.zuul.context.RequestContext;

/**
 * @Description   token校验及接口日志入库
 */
public interface LoginCheck {


    /**
     * 校验token
     */
    BaseResponse check(String accessToken);

    /**
     * 接口日志入库
     */
    void loggingStored(TokenJson tokenJson, RequestContext currentContext, String cloudDoctorAuthUrl);
}
