/*
 * Decides whether a gateway request passes authentication. authenticate reads the on/off switch,
 * IP whitelist and URL ignore list from AuthorityConfig and passes the request at once when the
 * switch is off or a whitelist matches. Otherwise it calls validateToken, which sends the token to
 * a single checker chosen from the request's flags: the node LoginCheck or one of two remote HTTP
 * endpoints. It then calls validateSignature, which compares the request's sign with a double-MD5
 * digest of the params. Every outcome comes back as an AuthResult and is never thrown; on success
 * it carries the data returned by the token check.
 */
package com.tormeria.gateway.service;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.enums.ErrorEnum;
import com.tormeria.gateway.model.AuthRequest;
import com.tormeria.gateway.model.AuthResult;

import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthenticationService {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationService.class);

    /**
     * Read on every call for the switch, both whitelists and the two remote auth URLs.
     */
    @Autowired
    private AuthorityConfig authorityConfig;

    /**
     * Used only by checkNodeAuth, for management and large-terminal channels.
     */
    @Autowired
    private LoginCheck loginCheckToken;

    @Autowired
    private AuthFeignClientAPI authFeignClientAPI;

    /**
     * 认证请求
     * @param authRequest 认证请求
     * @return 认证结果
     */
    public AuthResult authenticate(AuthRequest authRequest) {
        // Any exception raised in the flow is logged and becomes a plain failure result.
        try {
            log.info("开始认证 - IP: {}, URL: {}", authRequest.getIpAddress(), authRequest.getUrl());
            
            // 记录额外参数
            if (authRequest.getAllExtraParams() != null && !authRequest.getAllExtraParams().isEmpty()) {
                log.info("接收到额外参数: {}", authRequest.getAllExtraParams());
                String userId = authRequest.getExtraParam("userId");
                String hospitalId = authRequest.getExtraParam("hospitalId");
                String deviceId = authRequest.getExtraParam("deviceId");
                String version = authRequest.getExtraParam("version");
                
                if (userId != null) {
                    log.info("用户ID: {}", userId);
                }
                if (hospitalId != null) {
                    log.info("医院ID: {}", hospitalId);
                }
                if (deviceId != null) {
                    log.info("设备ID: {}", deviceId);
                }
                if (version != null) {
                    log.info("客户端版本: {}", version);
                }
            }

            // 获取配置
            boolean enabled = authorityConfig.isEnabled();
            // Both lists are matched with contains, so a hit needs an exact, case-sensitive string
            // match with no patterns.
            List<String> whiteIpList = authorityConfig.getWhiteIpList();
            List<String> whiteUrlList = authorityConfig.getIgnoreUrlList();
            
            log.info("whiteIpList: {}", whiteIpList);
            log.info("whiteUrlList: {}", whiteUrlList);
            String ipAddress = authRequest.getIpAddress();
            String urlAddress = authRequest.getUrl();
            String processedIp = ipAddress;
            if (StringUtils.isNotBlank(ipAddress)) {
                String[] ipArray = ipAddress.split(",");
                if (ipArray.length > 0) {
                    processedIp = ipArray[0].trim();
                }
            }
            // 认证开关关闭，直接通过
            if (!enabled) {
                log.info("认证开关关闭，跳过认证");
                return AuthResult.success().withWhitelistReason("认证开关关闭");
            }

            // IP白名单检查
            if (whiteIpList.contains(processedIp)) {
                log.info("IP白名单命中 - 原始IP: {}, 处理后IP: {}", ipAddress, processedIp);
                return AuthResult.success().withWhitelistReason("IP白名单");
            }

            // URL白名单检查
            if (whiteUrlList.contains(urlAddress)) {
                log.info("URL白名单命中: {}", urlAddress);
                return AuthResult.success().withWhitelistReason("URL白名单");
            }

            // 非白名单请求，进行完整的认证流程
            log.info("非白名单请求，进行完整认证 - IP: {}, URL: {}", processedIp, urlAddress);

            // Token校验
            AuthResult tokenResult = validateToken(authRequest);
            if (!tokenResult.isSuccess()) {
                return tokenResult;
            }

            // 签名校验（IP白名单支持）
            if (!whiteIpList.contains(processedIp)) {
                // The signature result adds no data; only its failure matters here.
                AuthResult signResult = validateSignature(authRequest);
                if (!signResult.isSuccess()) {
                    return signResult;
                }
            } else {
                log.info("IP白名单跳过签名验证: {}", processedIp);
            }

            // The payload comes from the token check, for example the user data returned by the
            // auth service.
            return AuthResult.success(tokenResult.getData());

        } catch (Exception e) {
            log.error("认证过程发生异常", e);
            return AuthResult.fail("认证失败");
        }
    }

    /**
     * 检查是否在IP白名单中
     */
    private boolean isInIpWhitelist(String ipAddress) {
        // Applies the same first-address rule as authenticate. A blank input returns false before
        // the list is read.
        if (StringUtils.isBlank(ipAddress)) {
            return false;
        }
        
        List<String> whiteIpList = authorityConfig.getWhiteIpList();
        
        // 逗号分隔的多个地址只取第一个
        String realIp = ipAddress;
        String[] ipArray = ipAddress.split(",");
        if (ipArray.length > 0) {
            realIp = ipArray[0].trim();
        }
        
        boolean isWhite = whiteIpList.contains(realIp);
        log.info("IP白名单检查 - 原始IP: {}, 处理后IP: {}, 白名单: {}, 结果: {}", 
                ipAddress, realIp, whiteIpList, isWhite);
        return isWhite;
    }

    /**
     * 检查是否在URL白名单中
     */
    private boolean isInUrlWhitelist(String url) {
        // A blank URL is never treated as whitelisted.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        
        List<String> ignoreUrlList = authorityConfig.getIgnoreUrlList();
        boolean isIgnore = ignoreUrlList.contains(url);
        log.info("URL白名单检查 - URL: {}, 当前白名单: {}, 结果: {}", url, ignoreUrlList, isIgnore);
        return isIgnore;
    }

    /**
     * Token校验
     */
    private AuthResult validateToken(AuthRequest request) {
        // Picks the checker by precedence: cloud equal to "cloud", then cloudAuth equal to
        // "cloudAuth" (both exact and case-sensitive), then the management channel, then the
        // large-terminal channel (both case-insensitive). Any other request falls through to the
        // doctor check.
        String channelSource = request.getChannelSource();
        String cloudAuth = request.getCloudAuth();
        String token = request.getToken();
        String accessToken = request.getAccessToken();
        String cloud = request.getCloud();

        log.info("Token校验开始 - channelSource: [{}], cloudAuth: [{}], cloud: [{}], token: [{}], accessToken: [{}]", 
                channelSource, cloudAuth, cloud, maskToken(token), maskToken(accessToken));
        log.info("LARGE_TERMINAL常量值: [{}], channelSource比较结果: {}", 
                Constants.LARGE_TERMINAL, Constants.LARGE_TERMINAL.equalsIgnoreCase(channelSource));

        try {
            if (StringUtils.isNotBlank(cloud) && "cloud".equals(cloud)) {
                log.info("认证中心超管登录,token:[{}]", maskToken(token));
                return checkCloudAuth(token);
            } else if (StringUtils.isNotEmpty(cloudAuth) && "cloudAuth".equals(cloudAuth)) {
                log.info("云端校验超管,token:[{}]", maskToken(token));
                return checkCloudAuth(token);
            } else if (StringUtils.isNotEmpty(channelSource) && Constants.INTEGRATED_MANAGEMENT.equalsIgnoreCase(channelSource)) {
                log.info("节点校验管理员,channelSource:{},token:[{}]", channelSource, maskToken(token));
                return checkNodeAuth(token, true);
            } else if (StringUtils.isNotEmpty(channelSource) && Constants.LARGE_TERMINAL.equalsIgnoreCase(channelSource)) {
                log.info("节点校验患者,accessToken:[{}]", maskToken(accessToken));
                // A large terminal prefers accessToken and falls back to token only when
                // accessToken is null. An empty accessToken is kept and then fails the blank
                // check.
                return checkNodeAuth(accessToken != null ? accessToken : token, false);
            } else {
                log.info("云端校验医生,token:[{}]", maskToken(token));
                return checkCloudDoctor(token);
            }
        } catch (Exception e) {
            log.error("Token校验失败", e);
            return AuthResult.fail("Token校验失败");
        }
    }

    /**
     * 日志中只保留token首尾少量字符
     */
    private String maskToken(String value) {
        // Null or empty input is returned unchanged. Eight characters or fewer are fully hidden.
        // "abcdefghij" becomes "abcd***ghij".
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (value.length() <= 8) {
            return "***";
        }
        return value.substring(0, 4) + "***" + value.substring(value.length() - 4);
    }

    /**
     * 签名校验
     */
    private AuthResult validateSignature(AuthRequest request) {
        String sign = request.getSign();
        String params = request.getParams();
        String appCode = request.getAppCode();
        String channelSource = request.getChannelSource();

        // A missing sign fails even when there are no params to check.
        if (StringUtils.isBlank(sign)) {
            return AuthResult.fail("数据签名校验失败");
        }

        // With blank params nothing is compared, so any non-blank sign passes.
        if (StringUtils.isNotBlank(params)) {
            String calculatedSign;
            // The alternate digest applies only when both values match exactly and
            // case-sensitively, unlike the case-insensitive channel test in validateToken.
            if (Constants.YCRMYY_NODE.equals(appCode) && Constants.LARGE_TERMINAL.equals(channelSource)) {
                calculatedSign = md5YC(params);
            } else {
                calculatedSign = md5(params);
            }

            // md5Hex produces lowercase hex, so a sign sent in uppercase does not match.
            if (!calculatedSign.equals(sign)) {
                log.info("参数签名校验失败: 传参->{}, 计算sign->{}, 前端sign->{}", params, calculatedSign, sign);
                return AuthResult.fail("数据签名校验失败");
            } else {
                log.info("参数签名校验成功: sign->{}", sign);
            }
        }

        return AuthResult.success();
    }

    /**
     * 节点校验
     */
    private AuthResult checkNodeAuth(String accessToken, boolean isManagement) {
        if (StringUtils.isBlank(accessToken)) {
            log.info("获取accessToken 空");
            return AuthResult.fail("获取登录信息失败,请稍后再试,或联系管理员");
        }

        // 使用LoginCheck进行节点校验
        BaseResponse<?> checkResult = loginCheckToken.check(accessToken);
        log.info("调用节点用户中心校验登录返回数据:{}", checkResult);

        // The Feign-failure code is tested before isSuccess, so a failed call gets its own message
        // instead of the response's.
        if (ErrorEnum.FEIGN_FAIL.getErrCode().equals(checkResult.getCode())) {
            log.info("调用用户中心token失败");
            return AuthResult.fail("调用用户中心校验Token异常");
        }

        if (!checkResult.isSuccess()) {
            return AuthResult.fail(checkResult.getMsg());
        }

        return AuthResult.success(checkResult.getData());
    }

    /**
     * 云端超管校验
     */
    private AuthResult checkCloudAuth(String cloudToken) {
        if (StringUtils.isBlank(cloudToken)) {
            log.info("获取超管端cloudToken 空");
            return AuthResult.fail("获取登录信息失败,请稍后再试,或联系管理员");
        }

        try {
            // A new client is built per call and posts a form body whose only field is the token.
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            MultiValueMap<String, String> param = new LinkedMultiValueMap<>();
            param.add("token", cloudToken);
            HttpEntity<MultiValueMap<String, String>> paramEntity = new HttpEntity<>(param, headers);

            BaseResponse<?> authResponse = restTemplate.postForObject(authorityConfig.getSuperAdminAuthUrl(),
                    paramEntity, BaseResponse.class);

            log.info("调用云上校验超管登录返回数据:{}", authResponse);

            // A null response or the unknown-error code maps to the enum's generic message. This
            // path compares getErrCode, while checkNodeAuth compares getCode.
            if (Objects.isNull(authResponse) || ErrorEnum.SYSYTEM_UNKNOW.getErrCode().equals(authResponse.getErrCode())) {
                return AuthResult.fail(ErrorEnum.SYSYTEM_UNKNOW.getMsg());
            }

            // A no-permission code or any unsuccessful response returns the server's own message.
            if (ErrorEnum.NO_PERMISSION.getErrCode().equals(authResponse.getErrCode()) || !authResponse.isSuccess()) {
                return AuthResult.fail(authResponse.getMsg());
            }

            return AuthResult.success(authResponse.getData());
        } catch (Exception e) {
            log.error("云端超管认证异常", e);
            return AuthResult.fail("云端超管认证失败");
        }
    }

    /**
     * 云端医生校验
     */
    private AuthResult checkCloudDoctor(String doctorAccessToken) {
        if (StringUtils.isBlank(doctorAccessToken)) {
            log.info("获取doctorAccessToken失败 空");
            return AuthResult.fail("获取登录信息失败,请稍后再试,或联系管理员");
        }

        try {
            // Unlike the super-admin call, this posts JSON with the token, the customer flag set
            // to "false" and a fixed channel code.
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
            JSONObject param = new JSONObject();
            param.put("token", doctorAccessToken);
            param.put(Constants.CUSTOMER_FLAG, "false");
            param.put("channelCode", "byh_node_gateWay");
            HttpEntity<JSONObject> paramEntity = new HttpEntity<>(param, headers);

            log.info("调用云上校验医生,发起请求Url:" + authorityConfig.getCloudDoctorAuthUrl());

            BaseResponse<?> authResponse = restTemplate.postForObject(authorityConfig.getCloudDoctorAuthUrl(),
                    paramEntity, BaseResponse.class);

            log.info("调用云上校验医生登录返回数据:{}", authResponse);

            if (Objects.isNull(authResponse) || ErrorEnum.SYSYTEM_UNKNOW.getErrCode().equals(authResponse.getErrCode())) {
                return AuthResult.fail(ErrorEnum.SYSYTEM_UNKNOW.getMsg());
            }

            if (!authResponse.isSuccess()) {
                return AuthResult.fail(authResponse.getMsg());
            }

            return AuthResult.success(authResponse.getData());
        } catch (Exception e) {
            log.error("云端医生认证异常", e);
            return AuthResult.fail("云端医生认证失败");
        }
    }

    /**
     * MD5签名算法
     */
    private String md5(String data) {
        // Splits the 32-char hex digest h into h[0..11], h[12..21] and h[22..31]. It then hashes
        // h[22..31]+h[12..21]+h[0..11], which is h rotated right by 10, and returns 32 lowercase
        // hex chars.
        String stringToMD5 = DigestUtils.md5Hex(data);
        String md5codeBefore = stringToMD5.substring(0, 12);
        String md5codeRemaining = stringToMD5.substring(12, stringToMD5.length());
        String md5codeAfter = stringToMD5.substring(stringToMD5.length() - 10);
        String md5codeResults = md5codeRemaining.substring(0, md5codeRemaining.length() - 10);
        return DigestUtils.md5Hex(md5codeAfter + md5codeResults + md5codeBefore);
    }

    /**
     * Logs the raw params and their first digest in full, then hashes the same three slices in a
     * different order.
     */
    private String md5YC(String data){
        log.info("data:" + data);
        // 1. 获取原文的md5值
        String stringToMD5 = DigestUtils.md5Hex(data);
        log.info("stringToMD5:" + stringToMD5);
        // 2. 拆分md5值片段
        // 取出前12位
        String md5codeBefore = stringToMD5.substring(0, 12);
        // 获取剩下的md5值的片段
        String md5codeRemaining = stringToMD5.substring(12, stringToMD5.length());
        // 获取后10位
        String md5codeAfter = stringToMD5.substring(stringToMD5.length() - 10);
        // 获取剩下部分去掉后10位的部分
        String md5codeResults = md5codeRemaining.substring(0, md5codeRemaining.length() - 10);
        // 最终生成的数据
        return DigestUtils.md5Hex(md5codeAfter + md5codeBefore + md5codeResults);
    }
}
