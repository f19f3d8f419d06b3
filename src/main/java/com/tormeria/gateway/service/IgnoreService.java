/*
 * Contract for managing whitelist entries by status: loading a whole group into memory, listing,
 * adding, renaming and deleting single entries, plus an admin login that returns a token.
 */
package com.tormeria.gateway.service;

import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.dao.IgnoreVo;
import com.tormeria.gateway.dao.LoginResVo;

import java.util.List;

public interface IgnoreService {

    /**
     * 从数据库里获取所有的白名单
     */
    void getAll(Integer status);

    List<IgnoreVo> getListByStatus(Integer status);

    BaseResponse delete(Long id);

    BaseResponse update(Long id, String name);

    BaseResponse add(String name, Integer status);

    BaseResponse<LoginResVo>  login(String userName, String password);

}
