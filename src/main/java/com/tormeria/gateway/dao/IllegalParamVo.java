/*
 * One blocked parameter value with its id.
 */
package com.tormeria.gateway.dao;

import lombok.Data;

/**
 * 非法参数记录
 */
@Data
public class IllegalParamVo {

    private Long id;

    private String value;
}
