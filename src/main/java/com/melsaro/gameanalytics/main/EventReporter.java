/*
 * Forwards SDK activation and game events to ReportClient, one method per event kind, each sending
 * a fixed numeric event code with either the caller's strings or a small JSON body it builds
 * itself. start() runs activation. Only when the server answers code 0 does it set
 * GameInfo.SDK_INITIALIZED and save the account through AccountManager, and in every case it
 * reports the outcome to the caller's PokerAnalytics.ResultCallback. A successful register or
 * login binds the user through AccountManager, a successful logout unbinds it, and the other
 * events only log their outcome.
 */
package com.melsaro.gameanalytics.main;

import android.content.Context;

import com.melsaro.gameanalytics.config.AccountManager;
import com.melsaro.gameanalytics.config.GameInfo;
import com.melsaro.gameanalytics.network.ReportClient;
import com.melsaro.gameanalytics.util.LocalStore;
import com.melsaro.gameanalytics.util.Logger;
import com.melsaro.gameanalytics.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    /**
     * volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * object published by another thread.
     */
    private static volatile EventReporter instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one. The lock taken is
     * PokerAnalytics.class, not this class.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (PokerAnalytics.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    // 应用上下文
    private static Context appContext = null;

    public EventReporter() {
    }

    /**
     * Arguments are not checked here; PokerAnalytics.init validates them before calling. With a
     * null context no MAC is read and LocalStore is not initialized, so the empty wifi_mac goes to
     * activation.
     */
    public void start(Context context, int appId, String appSecret, String platformId, String agentId, String appVersion,
                      PokerAnalytics.ResultCallback resultCallback) {
        String wifi_mac = "";
        if (context != null) {
            // appContext is static, so it keeps the application context, never an Activity; it is
            // replaced on every start() call with a non-null context.
            appContext = context.getApplicationContext();
            wifi_mac = NetworkUtil.getWifiMacAddress(appContext);

            // 初始化本地存储工具
            LocalStore.init(appContext);
        }

        // wifi_mac is assigned twice, so it is not effectively final and the anonymous callback
        // cannot capture it; this copy is what saveAccount receives.
        String deviceMac = wifi_mac;

        // 发送SDK激活通知
        ReportClient.sendActivation(appId, appSecret, platformId, agentId, appVersion, wifi_mac, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                // Only code 0 counts as activated. Any other code goes to onFailed as, for
                // example, "code: 2", and leaves SDK_INITIALIZED as it was.
                if (rcode == 0) {
                    // 初始化成功，标记SDK可以正常发送事件
                    GameInfo.SDK_INITIALIZED = true;

                    // 保存初始化参数
                    AccountManager.saveAccount(appId, appSecret, platformId, agentId, appVersion, deviceMac);

                    if (resultCallback != null) {
                        resultCallback.onSuccess("code: " + rcode);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onFailed("code: " + rcode);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String error) {
                // Transport-level failure: the caller gets both values, so errorCode -1 with
                // message "timeout" becomes "code: -1, message: timeout".
                if (resultCallback != null) {
                    resultCallback.onFailed("code: " + errorCode + ", message: " + error);
                }
            }
        });
    }

    // 上报事件:注册
    public void reportRegister(String userId, String serverId, String extend_info) {
        // Sent as event code 3 with the user, server and extra-info strings passed through
        // unchanged; PokerAnalytics passes "" for those its shorter overloads omit.
        ReportClient.sendEvent(3, userId, serverId, extend_info, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                // bindUser runs for every rcode that reaches onSuccess, not only 0, unlike
                // start(), which checks the code.
                AccountManager.bindUser(userId, serverId);
                Logger.log("reportEventRegister success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportEventRegister failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件:登录
    public void reportLogin(String userId, String serverId, String extend_info) {
        // Same flow as reportRegister with event code 4: a successful response binds the user, a
        // failure is only logged.
        ReportClient.sendEvent(4, userId, serverId, extend_info, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                AccountManager.bindUser(userId, serverId);
                Logger.log("reportEventLogin success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportEventLogin failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件:登出
    public void reportLogout(String userId, String serverId, String extend_info) {
        // Event code 5. On success the bound user is cleared through AccountManager.unbindUser,
        // while a failure leaves the binding in place.
        ReportClient.sendEvent(5, userId, serverId, extend_info, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                AccountManager.unbindUser();
                Logger.log("reportEventLogout success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportEventLogout failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件:下单（拉起）
    public void reportOrder(String orderNo) {
        // The order number is wrapped in a JSON object, so "A1" is sent as {"orderNo":"A1"}; the
        // no-argument PokerAnalytics overload sends {"orderNo":""}.
        String extendInfo;
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("orderNo", orderNo);
            extendInfo = requestBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, the event is dropped after printing the stack trace, and
            // nothing is sent or logged through Logger.
            return;
        }

        // sendBasicEvent takes no user or server id, only the event code (7 here) and the JSON
        // text.
        ReportClient.sendBasicEvent(7, extendInfo, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportEventOrder success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportEventOrder failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件:支付（成功）
    public void reportPay(int money, String produceId) {
        String extendInfo;
        try {
            // For money 600 and produceId "p1" the body holds infullMoney 600 and produceId "p1",
            // and it goes out as event code 6.
            JSONObject requestBody = new JSONObject();
            requestBody.put("infullMoney", money);
            requestBody.put("produceId", produceId);
            extendInfo = requestBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ReportClient.sendBasicEvent(6, extendInfo, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportEventPay success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportEventPay failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件：进入游戏
    public void reportIntoGame(String serverId, String extend_info) {
        // Unlike the basic events, this one also carries a server id, through sendEventWithExtra
        // with code 9.
        ReportClient.sendEventWithExtra(9, serverId, extend_info, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportEventIntoGame success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportEventIntoGame failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件：进入活动
    public void reportIntoActivity(String extend_info) {
        // extend_info is sent as-is with code 10; it is "" when PokerAnalytics.reportIntoActivity
        // is called without arguments.
        ReportClient.sendBasicEvent(10, extend_info, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportIntoActivity success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportIntoActivity failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 上报事件：分享上报
    public void reportShare(String extend_info) {
        ReportClient.sendBasicEvent(8, extend_info, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportShare success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportShare failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 用户消费上报，游戏内接口
    public void reportConsumer(int itemId, int itemNumber) {
        String extendInfo;
        try {
            // For itemId 5 and itemNumber 2 the body holds itemId 5 and itemNum 2 (note the
            // shorter key) and goes out as code 11.
            JSONObject requestBody = new JSONObject();
            requestBody.put("itemId", itemId);
            requestBody.put("itemNum", itemNumber);
            extendInfo = requestBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ReportClient.sendBasicEvent(11, extendInfo, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportConsumer success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportConsumer failed, code = " + errorCode + ", message = " + error);
            }
        });
    }

    // 自定事件；由游戏自定义key和value
    public void reportCustomEvent(String eventKey, String eventValue) {
        // Custom events use code 255 and sendAccountEvent, which takes the game's key and its JSON
        // value text separately instead of a body built here.
        ReportClient.sendAccountEvent(255, eventKey, eventValue, new ReportClient.ResultCallback() {
            @Override
            public void onSuccess(int rcode) {
                Logger.log("reportCustomEvent success, code = " + rcode);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                Logger.log("reportCustomEvent failed, code = " + errorCode + ", message = " + error);
            }
        });
    }
}
