package com.tormeria.gateway.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IllegalParamMapper {

    /**
     * 获取所有非法字符
     */
    List<String> getAll();

    /**
     * 获取对应的一个非法字符
     *
     * @param id
     */
    IllegalParamVo getById(@Param("id") Long id);

    /**
     * 获取对应的一个非法字符
     *
     * @param value
     */
    IllegalParamVo getByValue(@Param("value") String value);

    /**
     * 删除非法字符
     *
     * @param id
     */
    Integer delete(@Param("id") Long id);

    /**
     * 更新非法字符
     *
     * @param id
     */
    Integer update(@Param("id") Long id, @Param("value") String value);

    /**
     * 插入非法字符
     *
     * @param vo
     */
    Integer insert(IllegalParamVo vo);
}
