package com.melsaro.gameanalytics.config;

/**
 * 游戏配置数据
 */
public class GameInfo {

    /**
     * SDK类型
     */
    public static int SDK_TYPE = 1;
    /**
     * SDK版本
     */
    public static String SDK_VERSION = "1.0.0";
    /**
     * 渠道号
     */
    public static int SDK_CHANNEL = 1;
    /**
     * 本地储存数据键值
     */
    public static String STORAGE_KEY = "PokerGameInfo";
    /**
     * SDK是否已初始化（激活成功）
     */
    public static boolean SDK_INITIALIZED = false;
    /**
     * 是否绑定账号
     */
    public static boolean ACCOUNT_BOUND = false;
    /**
     * 最近一次请求错误代码
     */
    public static int LAST_ERROR_CODE = -1;
    /**
     * 请求错误后重复提交次数
     */
    public static int RETRY_COUNT = 0;
    /**
     * 默认渠道类型
     */
    public static int DEFAULT_CHANNEL_TYPE = 1;
    /**
     * 默认协议类型
     */
    public static int DEFAULT_PROTOCOL_TYPE = 2;
}
