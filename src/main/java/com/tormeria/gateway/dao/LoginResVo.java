/*
 * Pairs the issued token with the user name.
 */
package com.tormeria.gateway.dao;

import lombok.Data;

/**
 * 管理员登录返回信息
 */
@Data
public class LoginResVo {

    private String token;

    private String userName;
}
