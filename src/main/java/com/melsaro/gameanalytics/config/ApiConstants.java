package com.melsaro.gameanalytics.config;

/**
 * API常量
 */
public final class ApiConstants {

    /**
     * 请求成功
     */
    public static final int CODE_SUCCESS = 0;
    /**
     * Each MSG_ constant is the text paired with the CODE_ constant above it in failure callbacks.
     */
    public static final String MSG_SUCCESS = "响应成功";
    /**
     * 操作错误
     */
    public static final int CODE_OPERATION_ERROR = 1;
    public static final String MSG_OPERATION_ERROR = "操作错误";
    /**
     * 响应失败
     */
    public static final int CODE_RESPONSE_FAILED = 2;
    public static final String MSG_RESPONSE_FAILED = "响应失败";
    /**
     * 请求异常
     */
    public static final int CODE_REQUEST_EXCEPTION = 3;
    public static final String MSG_REQUEST_EXCEPTION = "请求异常";
    /**
     * 请检查网络链接
     */
    public static final String MSG_CHECK_NETWORK = "请检查网络链接";

    /**
     * 协议版本
     */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * 协议类型
     */
    public static final int PROTOCOL_TYPE = 512;

    /**
     * baseUrl
     */
    private static final String BASE_URL = "https://analytics.example/data/";

    /**
     * function:获取 处理消息 API
     */
    public static String getHandleMsgUrl() {
        // BASE_URL ends with a slash, so the path is appended without one; so must the
        // gameanalytics.baseUrl system property that replaces it when set.
        return System.getProperty("gameanalytics.baseUrl", BASE_URL) + "handleMsg.do";
    }
}
