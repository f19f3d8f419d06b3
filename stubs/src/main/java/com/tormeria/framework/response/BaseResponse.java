package com.tormeria.framework.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 替身：代替厂商公共库中的统一返回体，只含本项目调用的成员；可经 Jackson 与 fastjson 往返序列化。
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponse<T> {

    public static final String SUCCESS_CODE = "200";

    public static final String ERROR_CODE = "500";

    private String code;

    private String errCode;

    private String msg;

    private T data;

    public static <T> BaseResponse<T> success() {
        return success(null);
    }

    public static <T> BaseResponse<T> success(T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(SUCCESS_CODE);
        response.setMsg("成功");
        response.setData(data);
        return response;
    }

    public static <T> BaseResponse<T> error(String msg) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(ERROR_CODE);
        response.setMsg(msg);
        return response;
    }

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }
}
