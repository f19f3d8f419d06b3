/*
 * One whitelist entry, tied to an application code.
 */
package com.tormeria.gateway.dao;

import lombok.Data;

/**
 * 白名单记录：status 1 为接口白名单，2 为IP白名单
 */
@Data
public class IgnoreVo {

    private Long id;

    private String name;

    private Integer status;

    private String appCode;
}
