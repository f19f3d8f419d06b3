/*
 * Exposes REST endpoints under /gateway/api/v1 that pass request parameters straight to
 * IgnoreService for listing by status, deleting, renaming, adding and login. Only the listing
 * endpoint builds its own reply, wrapping the service's list with BaseResponse.success; the others
 * return the service's BaseResponse unchanged, so their success and error reporting is decided by
 * the service.
 */
package com.tormeria.gateway.controller;

import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.dao.IgnoreVo;
import com.tormeria.gateway.dao.LoginResVo;
import com.tormeria.gateway.service.IgnoreService;

import io.swagger.annotations.Api;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gateway/api/v1")
@Api(tags = "应用服务信息的接口")
public class ApplicationInfoController {


    private static final Logger log = LoggerFactory.getLogger(ApplicationInfoController.class);

    @Autowired
    private IgnoreService ignoreService;

    /**
     * 按状态获取服务
     */
    @RequestMapping(value = "/getAllByStatus", method = RequestMethod.GET)
    public BaseResponse<List<IgnoreVo>> getAllByStatus(Integer status) {
        List<IgnoreVo> serviceAll = ignoreService.getListByStatus(status);
        return BaseResponse.success(serviceAll);
    }

    /**
     * 通过id删除对应服务
     */
    @RequestMapping(value = "/delete", method = RequestMethod.GET)
    public BaseResponse<String> delete(Long id) {
        // Delete, update and add are bound to GET, so their values arrive as query-string
        // parameters, and a parameter left out reaches the service as null.
        return ignoreService.delete(id);
    }

    @RequestMapping(value = "/update", method = RequestMethod.GET)
    public BaseResponse<String> update(Long id, String name) {
        return ignoreService.update(id, name);
    }

    @RequestMapping(value = "/add", method = RequestMethod.GET)
    public BaseResponse<String> add(String name, Integer status) {
        return ignoreService.add(name, status);
    }

    /**
     * Spring binds these simple parameters from form or query values, not from a JSON body.
     */
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public BaseResponse<LoginResVo> login(String userName, String password) {
        return ignoreService.login(userName, password);
    }


}
