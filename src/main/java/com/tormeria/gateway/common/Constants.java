package com.tormeria.gateway.common;

/**
 * 常量
 */
public class Constants {

    /**
     * 忽略身份认证标记
     */
    public static final String IGNORE_AUTH_TAG = "ignore_auth";
    /**
     * 忽略身份认证标记
     */
    public static final boolean IGNORE_AUTH_VALUE = true;
    /**
     * 标记传递的 app code
     */
    public static final String APP_CODE = "appCode";
    /**
     * 标记传递的用户 accessToken
     */
    public static final String ACCESS_TOKEN = "accessToken";

    /**
     * 云医会诊 token
     */
    public static final String CLOUD_TOKEN = "token";

    /**
     * 云医管理员信息
     */
    public static final String CLOUD_AUTH = "cloudAuth";
    /**
     * 标记请求渠道
     */
    public static final String CHANNEL_SOURCE = "channelSource";
    /**
     * 综合管理
     */
    public static final String INTEGRATED_MANAGEMENT = "integratedManagement";
    /**
     * 大终端
     */

    public static final String LARGE_TERMINAL = "largeTerminal";
    /**
     * app请求渠道
     */
    public static final String APP_CHANNEL = "appChannel";
    /**
     * 节点标识
     */
    public static final String YCRMYY_NODE = "YCRMYY";
    /**
     * 请求渠道web端
     */
    public static final String WEB_CHANNEL_VALUE = "DOCTOR_WEB";
    /**
     * 请求渠道android端
     */
    public static final String ANDROID_CHANNEL_VALUE = "android";
    /**
     * 请求渠道ios端
     */
    public static final String IOS_CHANNEL_VALUE = "ios";
    /**
     * 客户标识
     */
    public static final String CUSTOMER_FLAG = "customerFlag";

    /**
     * 标识1
     */
    public static final Integer TYPE_ONE = 1;

    /**
     * 标识2
     */
    public static final Integer TYPE_TWO = 2;

    /**
     * 不合法参数filter 标识因子
     */
    public static final String ILLEGAL_PARAM_FILTER_FLAG = "illegal_param_filter_flag";

    /**
     * 非法资源访问filter因子标识
     */
    public static final String RESOURCE_ACCESS_FILTER_FLAG = "resource_access_filter_flag";

    /**
     * 操作日志存储url
     */
    public static final String LOGGING_STORED_URL = "cloud/sysinfocloud/operationlog/insertOperationLog";
}
