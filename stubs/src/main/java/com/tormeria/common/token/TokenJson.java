package com.tormeria.common.token;

import lombok.Data;

/**
 * 替身：代替厂商公共库中的登录用户信息，只含本项目调用的成员。
 */
@Data
public class TokenJson {

    private String name;

    private String accountNo;
}
