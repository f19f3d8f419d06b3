package com.tormeria.gateway.service;

import com.tormeria.framework.response.BaseResponse;

/**
 * @Description 非法参数相关接口
 */
public interface IllegalParamService {

    /**
     * 从数据库里获取所有的非法参数等信息
     */
    void getAll();

    /**
     * 根据ID删除一条非法参数数据
     */
    BaseResponse delete(Long id);

    /**
     * 变更一条非法参数数据
     */
    BaseResponse update(Long id, String newValue);

    /**
     * 新增一条非法数据
     */
    BaseResponse add(String value);

}
