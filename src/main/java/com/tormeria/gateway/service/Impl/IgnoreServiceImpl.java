/*
 * Keeps the whitelist table and the in-memory copy held by AuthorityConfig in step: each
 * successful change writes the row through IgnoreMapper and then patches AuthorityConfig, while
 * getAll reloads a whole status group. Entries are scoped to this service's appCode, read from
 * AuthorityConfig rather than passed in. Status selects the group, with TYPE_ONE loaded as URLs
 * and TYPE_TWO as IPs. Login compares fixed credentials and stores a random token through
 * RedisUtil.
 */
package com.tormeria.gateway.service.Impl;

import com.alibaba.fastjson.JSON;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.common.Constants;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.dao.IgnoreMapper;
import com.tormeria.gateway.dao.IgnoreVo;
import com.tormeria.gateway.dao.LoginResVo;
import com.tormeria.gateway.service.IgnoreService;
import com.tormeria.gateway.utils.RedisUtil;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IgnoreServiceImpl implements IgnoreService {

    private static final Logger log = LoggerFactory.getLogger(IgnoreServiceImpl.class);

    @Autowired
    private IgnoreMapper ignoreUrlMapper;

    @Autowired
    private AuthorityConfig authorityConfig;

    @Override
    public void getAll(Integer status) {
    	//appCode从配置获取，不由接口传过来
    	String appCode = authorityConfig.getAppCode();
        List<String> all = ignoreUrlMapper.getAll(status, appCode);
        // Status must not be null, since equals is called on it; a status matching neither
        // constant is still queried but nothing is loaded into AuthorityConfig.
        if (status.equals(Constants.TYPE_ONE)) {
            authorityConfig.putUrl(all);
            log.info("完成接口白名单加载,共{}条记录", all.size());
        }
        if (status.equals(Constants.TYPE_TWO)) {
            authorityConfig.putIp(all);
            log.info("完成IP白名单加载,共{}条记录", all.size());
        }
    }

    @Override
    public List<IgnoreVo> getListByStatus(Integer status) {
    	String appCode = authorityConfig.getAppCode();
    	log.info("appCode==>{}",appCode);
        return ignoreUrlMapper.getListByStatus(status, appCode);
    }

    @Override
    public BaseResponse delete(Long id) {
        // AuthorityConfig.del needs the entry's name and status, so the row is read before
        // deletion; a missing row returns an error and leaves both the table and the cache
        // untouched.
        IgnoreVo ignoreVo = ignoreUrlMapper.getById(id);
        log.info("ignoreVo==>{}", JSON.toJSONString(ignoreVo));
        if (ignoreVo == null) {
            return BaseResponse.error("数据不存在");
        }
        ignoreUrlMapper.delete(id);
        authorityConfig.del(ignoreVo.getName(), ignoreVo.getStatus());
        return BaseResponse.success();
    }

    @Override
    public BaseResponse update(Long id, String name) {
        IgnoreVo ignoreVo = ignoreUrlMapper.getById(id);
        log.info("ignoreVo==>{}", JSON.toJSONString(ignoreVo));
        if (ignoreVo == null) {
            return BaseResponse.error("数据不存在");
        }
        ignoreUrlMapper.update(id, name);
        // The old name is removed before the new one is set, both under the row's stored status,
        // because an update only changes the name and never the status.
        authorityConfig.del(ignoreVo.getName(), ignoreVo.getStatus());
        authorityConfig.set(name, ignoreVo.getStatus());
        return BaseResponse.success();
    }

    @Override
    public BaseResponse add(String name, Integer status) {
    	//获取本服务的appcode
    	String appCode = authorityConfig.getAppCode();
    	//是否已有
    	IgnoreVo byName = ignoreUrlMapper.getByName(name,appCode);
    	// Duplicates are detected by name within this appCode only, whatever their status; an
    	// existing name returns an error and nothing is written.
    	if(byName == null) {
	        IgnoreVo ignoreVo = new IgnoreVo();
	        ignoreVo.setName(name);
	        ignoreVo.setStatus(status);
	        ignoreVo.setAppCode(appCode);
	        ignoreUrlMapper.insert(ignoreVo);
	        authorityConfig.set(name, ignoreVo.getStatus());
	        return BaseResponse.success();
    	}
    	return BaseResponse.error("已有数据,请勿重复添加!");
    }

    @Override
    public BaseResponse<LoginResVo> login(String userName, String password) {
        if (Objects.equals("gwadmin", userName) && Objects.equals("<GATEWAY_PASSWORD>", password)) {
            // A successful login yields a fresh random UUID token, written through RedisUtil under
            // a fixed key before it is returned to the caller.
            String token = UUID.randomUUID().toString();
            LoginResVo loginResVo = new LoginResVo();
            loginResVo.setToken(token);
            loginResVo.setUserName("gwadmin");
            RedisUtil.set("byh", token, 4L);
            return BaseResponse.success(loginResVo);
        } else {
            return BaseResponse.error("用户名或者密码错误");
        }

    }
}
