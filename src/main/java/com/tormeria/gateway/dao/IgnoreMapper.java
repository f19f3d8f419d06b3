package com.tormeria.gateway.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IgnoreMapper {

    /**
     * 获取所有指定状态的url
     *
     * @param status：状态
     */
    List<String> getAll(@Param("status") Integer status, @Param("appCode") String appCode);

    /**
     * @param status：状态
     */
    List<IgnoreVo> getListByStatus(@Param("status") Integer status, @Param("appCode") String appCode);

    /**
     * 获取对应的一个服务
     *
     * @param id
     */
    IgnoreVo getById(@Param("id") Long id);

    /**
     * 删除服务
     *
     * @param id
     */
    Integer delete(@Param("id") Long id);

    /**
     * 更新服务名称
     *
     * @param id
     */
    Integer update(@Param("id") Long id, @Param("name") String name);


    /**
     * 通过名称获取服务
     *
     * @param name
     */
    IgnoreVo getByName(@Param("name") String name, @Param("appCode") String appCode);


    /**
     * 插入服务
     *
     * @param vo
     */
    Integer insert(IgnoreVo vo);
}
