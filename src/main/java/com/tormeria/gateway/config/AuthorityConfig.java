/*
 * Keeps the gateway's access lists: URLs that skip authentication, whitelisted IPs and illegal
 * parameter names. They are first bound from authority.* properties and then extended at runtime.
 * After injection, init calls IgnoreService for types 1 and 2 and IllegalParamService for
 * everything. putUrl, putIp and putIllegalParam append whole batches, while set and del add or
 * remove single entries, choosing the list by status 1 (URL) or 2 (IP).
 */
package com.tormeria.gateway.config;

import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.service.IgnoreService;
import com.tormeria.gateway.service.IllegalParamService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 权限集合类
 */
@Configuration
@ConfigurationProperties(prefix = "authority")
@Data
public class AuthorityConfig {
    private static final Logger log = LoggerFactory.getLogger(AuthorityConfig.class);

    @Autowired
    private IgnoreService ignoreUrlService;

    @Autowired
    private IllegalParamService illegalParamService;

    /**
     * 忽略身份认证url
     */
    private List<String> ignoreUrlList = new ArrayList<>();
    /**
     * ip白名单
     */
    private List<String> whiteIpList = new ArrayList<>();

    private List<String> illegalParamList = new ArrayList<>();

    /**
     * 是否开启ip过滤
     */
    private boolean enabled = Boolean.TRUE;
    /**
     * 是否开启资源访问白名单
     */
    private boolean resourceFlag = Boolean.FALSE;
    /**
     * app code 配置信息存储
     */
    private String appCode;

    /**
     * 云医超级管理获取信息地址
     */

    private String superAdminAuthUrl = "";
    /**
     * 云医管理登录认证地址
     */
    private String cloudDoctorAuthUrl = "";


    /**
     * Runs once after injection and binding; the getAll results are discarded here, so the lists
     * only grow if those services call back into this bean.
     */
    @PostConstruct
    public void init() {
        log.info("系统启动中。。。");
        ignoreUrlService.getAll(Constants.TYPE_ONE);
        ignoreUrlService.getAll(Constants.TYPE_TWO);
        illegalParamService.getAll();

    }

    /**
     * Null or empty input does nothing; duplicates are kept, so loading the same batch twice
     * doubles its entries.
     */
    public synchronized void putUrl(List<String> all) {
        if (all == null || all.isEmpty()) {
            return;
        }
        ignoreUrlList.addAll(all);
    }

    public synchronized void putIp(List<String> all) {
        if (all == null || all.isEmpty()) {
            return;
        }
        whiteIpList.addAll(all);
    }

    public synchronized void putIllegalParam(List<String> all) {
        if (all == null || all.isEmpty()) {
            return;
        }
        illegalParamList.addAll(all);
    }

    /**
     * Not synchronized, unlike the batch methods; any status other than 1 or 2 changes nothing,
     * and a null status throws NullPointerException.
     */
    public void set(String name, Integer status) {
        if (status.equals(Constants.TYPE_ONE)) {
            ignoreUrlList.add(name);
        }

        if (status.equals(Constants.TYPE_TWO)) {
            whiteIpList.add(name);
        }
    }

    /**
     * List.remove drops only the first equal entry, so a duplicated value survives one delete.
     */
    public void del(String name, Integer status) {
        if (status.equals(Constants.TYPE_ONE)) {
            ignoreUrlList.remove(name);
        }

        if (status.equals(Constants.TYPE_TWO)) {
            whiteIpList.remove(name);
        }
    }

    public void setIllegalParam(String name) {
        illegalParamList.add(name);
    }

    public void delIllegalParam(String name) {
        illegalParamList.remove(name);
    }


}
