/*
 * Defines the gateway's business errors, each pairing a code string with a user-facing message,
 * and exposes both through the IError getters.
 */
package com.tormeria.gateway.enums;

import com.tormeria.framework.response.IError;

/**
 * <p>
 * 基础业务异常
 *
 */
public enum ErrorEnum implements IError {
    /**
     * 调用服务失败
     */
    FEIGN_FAIL("1110003", "调用服务失败"),
    /**
     * 系统未知异常
     */
    SYSYTEM_UNKNOW("1119999", "系统繁忙,请稍后再试"),
    /**
     * 无权限
     */
    NO_PERMISSION("1110001", "权限校验未通过"),;


    private String errCode;

    private String msg;

    ErrorEnum(String errCode, String msg) {
        this.errCode = errCode;
        this.msg = msg;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public String getErrCode() {
        return errCode;
    }
}
