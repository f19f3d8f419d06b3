package com.tormeria.framework.response;

/**
 * 替身：代替厂商公共库中的错误码接口，只含本项目调用的成员。
 */
public interface IError {

    String getErrCode();

    String getMsg();
}
