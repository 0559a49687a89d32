/*
 * Public entry point of the SDK: init checks its arguments and hands them to EventReporter.start,
 * and each report method runs a chain of checks before delegating to the shared EventReporter.
 * Each report first checks that activation has succeeded. Next it checks either the caller's user
 * id (and server id where given) for register, login and logout, or the bound-account flag in
 * GameInfo for every other event. The checks on the remaining arguments come last. A failed check
 * logs an error and returns, with no callback and nothing sent. Every string argument except
 * platformId is trimmed without a null test, so strings must be non-null.
 */
package com.melsaro.gameanalytics.main;

import android.content.Context;

import com.melsaro.gameanalytics.config.GameInfo;
import com.melsaro.gameanalytics.util.DeviceInfo;
import com.melsaro.gameanalytics.util.Logger;

public class PokerAnalytics {
    /**
     * Callback for init only; both methods receive text built by EventReporter.start, such as
     * "code: 0" on success.
     */
    public interface ResultCallback {
        void onSuccess(String successInfo);

        void onFailed(String errorInfo);
    }

    // 初始化SDK，结果通过回调返回
    public static void init(Context context, int appId, String appSecret, String platformId, String agentId, String appVersion,
                            ResultCallback resultCallback) {
        Logger.log("Version: " + GameInfo.SDK_VERSION);
        if (context == null) {
            Logger.logError("context is null!");
            return;
        }
        // Zero is rejected too, whatever the message says, so appId must be at least 1.
        if (appId <= 0) {
            Logger.logError("appId is less than zero!");
            return;
        }
        if (appSecret.trim().isEmpty()) {
            Logger.logError("appSecret is empty!");
            return;
        }
        if (agentId.trim().isEmpty()) {
            Logger.logError("agentId is empty!");
            return;
        }
        if (appVersion.trim().isEmpty()) {
            Logger.logError("appVersion is empty!");
            return;
        }

        EventReporter.getInstance().start(context, appId, appSecret, platformId, agentId, appVersion, resultCallback);
    }

    /**
     * GameInfo.SDK_INITIALIZED is set by EventReporter only when activation returns code 0, so
     * events reported before that are dropped with a log. setDebugMode does not touch this flag.
     */
    private static boolean checkSDKInitStatus() {
        if (!GameInfo.SDK_INITIALIZED) {
            Logger.logError("SDK need init!");
        }

        return GameInfo.SDK_INITIALIZED;
    }

    /**
     * Gate for events that carry no user id of their own. It reads GameInfo.ACCOUNT_BOUND rather
     * than any stored id, and its message is the same as checkUserId's.
     */
    private static boolean checkUserLoginStatus() {
        if (!GameInfo.ACCOUNT_BOUND) {
            Logger.logError("userId is empty! please login or register to continue.");
        }

        return GameInfo.ACCOUNT_BOUND;
    }

    private static boolean checkUserId(String userId) {
        if (userId.trim().isEmpty()) {
            Logger.logError("userId is empty! please login or register to continue.");
            return false;
        }

        return true;
    }

    /**
     * Both ids must be non-blank after trimming, so ("u1", " ") is rejected.
     */
    private static boolean checkUserIdOrServerId(String userId, String serverId) {
        if (userId.trim().isEmpty() || serverId.trim().isEmpty()) {
            Logger.logError("userId or serverId is empty!");
            return false;
        }

        return true;
    }

    /**
     * Blank text is rejected before the JSON test, so "" and "  " log "extraInfo is empty!", while
     * text that DeviceInfo.isJsonObject rejects logs the second message.
     */
    private static boolean checkExtraInfo(String extraInfo) {
        if (extraInfo.trim().isEmpty()) {
            Logger.logError("extraInfo is empty!");
            return false;
        }

        if (!DeviceInfo.isJsonObject(extraInfo)) {
            Logger.logError("extraInfo is not a JSONObject!");
            return false;
        }

        return true;
    }

    // 是否开启 Debug 模式
    public static void setDebugMode(boolean enable) {
        Logger.setDebugMode(enable);
    }

    // 上报事件:注册
    public static void reportEventRegister(String userId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserId(userId)) return;

        EventReporter.getInstance().reportRegister(userId, "", "");
    }

    /**
     * The two-argument form also requires a non-blank serverId, unlike the one-argument form.
     */
    public static void reportEventRegister(String userId, String serverId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserIdOrServerId(userId, serverId)) return;

        EventReporter.getInstance().reportRegister(userId, serverId, "");
    }

    /**
     * Only the three-argument forms run checkExtraInfo. The shorter ones send "" without it, so an
     * empty extend_info is accepted only by leaving the argument out.
     */
    public static void reportEventRegister(String userId, String serverId, String extend_info) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserIdOrServerId(userId, serverId)) return;
        if (!checkExtraInfo(extend_info)) return;

        EventReporter.getInstance().reportRegister(userId, serverId, extend_info);
    }

    // 上报事件:登录
    public static void reportEventLogin(String userId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserId(userId)) return;

        EventReporter.getInstance().reportLogin(userId, "", "");
    }

    public static void reportEventLogin(String userId, String serverId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserIdOrServerId(userId, serverId)) return;

        EventReporter.getInstance().reportLogin(userId, serverId, "");
    }

    public static void reportEventLogin(String userId, String serverId, String extend_info) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserIdOrServerId(userId, serverId)) return;
        if (!checkExtraInfo(extend_info)) return;

        EventReporter.getInstance().reportLogin(userId, serverId, extend_info);
    }

    // 上报事件:登出
    public static void reportEventLogout(String userId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserId(userId)) return;

        EventReporter.getInstance().reportLogout(userId, "", "");
    }

    public static void reportEventLogout(String userId, String serverId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserIdOrServerId(userId, serverId)) return;

        EventReporter.getInstance().reportLogout(userId, serverId, "");
    }

    public static void reportEventLogout(String userId, String serverId, String extend_info) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserIdOrServerId(userId, serverId)) return;
        if (!checkExtraInfo(extend_info)) return;

        EventReporter.getInstance().reportLogout(userId, serverId, extend_info);
    }

    // 上报事件:下单（拉起）
    public static void reportEventOrder() {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;

        EventReporter.getInstance().reportOrder("");
    }

    public static void reportEventOrder(String orderNo) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (orderNo.trim().isEmpty()) {
            Logger.logError("orderNo is empty!");
            return;
        }

        EventReporter.getInstance().reportOrder(orderNo);
    }

    // 上报事件:支付（成功）
    public static void reportEventPay(int RMB) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (RMB <= 0) {
            Logger.logError("money is less than zero!");
            return;
        }

        EventReporter.getInstance().reportPay(RMB, "");
    }

    public static void reportEventPay(int money, String produceId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (money <= 0) {
            Logger.logError("money is less than zero!");
            return;
        }
        if (produceId.trim().isEmpty()) {
            Logger.logError("productId is empty!");
            return;
        }

        EventReporter.getInstance().reportPay(money, produceId);
    }

    // 上报事件：进入游戏
    public static void reportIntoGame() {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;

        EventReporter.getInstance().reportIntoGame("", "");
    }

    public static void reportIntoGame(String serverId) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (serverId.trim().isEmpty()) {
            Logger.logError("serverId is empty!");
            return;
        }

        EventReporter.getInstance().reportIntoGame(serverId, "");
    }

    /**
     * serverId is checked before extend_info, so when both are bad only the server-id error is
     * logged.
     */
    public static void reportIntoGame(String serverId, String extend_info) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (serverId.trim().isEmpty()) {
            Logger.logError("serverId is empty!");
            return;
        }
        if (!checkExtraInfo(extend_info)) return;

        EventReporter.getInstance().reportIntoGame(serverId, extend_info);
    }

    // 上报事件：进入活动
    public static void reportIntoActivity() {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;

        EventReporter.getInstance().reportIntoActivity("");
    }

    public static void reportIntoActivity(String extend_info) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (!checkExtraInfo(extend_info)) return;

        EventReporter.getInstance().reportIntoActivity(extend_info);
    }

    // 上报事件：分享上报
    public static void reportShare() {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;

        EventReporter.getInstance().reportShare("");
    }

    public static void reportShare(String extend_info) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (!checkExtraInfo(extend_info)) return;

        EventReporter.getInstance().reportShare(extend_info);
    }

    // 用户消费上报，游戏内接口
    public static void reportConsumer(int itemId, int itemNumber) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        // Both values must be at least 1, so itemId 5 with itemNumber 0 is rejected.
        if (itemId <= 0 || itemNumber <= 0) {
            Logger.logError("itemId or itemNum is less than zero!");
            return;
        }

        EventReporter.getInstance().reportConsumer(itemId, itemNumber);
    }

    // 自定事件；由游戏自定义key和value
    public static void reportCustomEvent(String eventKey, String eventValue) {
        if (!checkSDKInitStatus()) return;
        if (!checkUserLoginStatus()) return;
        if (eventKey.trim().isEmpty() || eventValue.trim().isEmpty()) {
            Logger.logError("eventKey or eventValue is empty!");
            return;
        }
        if (!DeviceInfo.isJsonObject(eventValue)) {
            Logger.logError("eventValue is not a JSONObject!");
            return;
        }

        EventReporter.getInstance().reportCustomEvent(eventKey, eventValue);
    }
}
