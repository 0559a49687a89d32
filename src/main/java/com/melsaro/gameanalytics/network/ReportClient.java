/*
 * Builds signed analytics packets and posts them to the handleMsg endpoint on a background thread.
 * Each packet is laid out twice with PacketBuilder. The first copy goes to Base64Util.md5WithSalt,
 * and the second repeats the same fields behind that digest, is encoded, and is sent as the form
 * field hex with resultType=text. Event packets take app and device fields from
 * AccountManager.getAccount and DeviceInfo.getInfo, while activation takes them as arguments.
 * Public methods return at once, and results arrive later through ResultCallback on the worker
 * thread.
 */
package com.melsaro.gameanalytics.network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.melsaro.gameanalytics.config.AccountManager;
import com.melsaro.gameanalytics.config.ApiConstants;
import com.melsaro.gameanalytics.config.GameInfo;
import com.melsaro.gameanalytics.util.DeviceInfo;
import com.melsaro.gameanalytics.util.Logger;

public class ReportClient {

    /**
     * Called on the request thread, not the caller's. onSuccess means an HTTP 200 whose body was
     * parsed, and its code is the one read from that body, which may still be an error code.
     * onFailure gets one of the ApiConstants codes.
     */
    public interface ResultCallback {
        void onSuccess(int inCode);
        void onFailure(int code,String message);
    }

    /**
     * SDK激活上报
     *
     * Leads with PROTOCOL_VERSION and carries the init arguments instead of account data.
     */
    public static void sendActivation(int appId, String appSecret, String bigAgentId, String agentId,
                                      String appVersion, String macAddress, ResultCallback callback) {
        // Taken from GameInfo, not from any stored account.
        final int channelType = GameInfo.DEFAULT_CHANNEL_TYPE;
        // Whole seconds since the epoch as decimal text, computed once so that the digested copy
        // and the sent copy carry the same value.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        PacketBuilder builder1 = new PacketBuilder();
        builder1.writeInt(ApiConstants.PROTOCOL_VERSION);
        builder1.writeInt(appId);
        builder1.writeString(timestamp, 32);
        builder1.writeInt(channelType);
        // Each string goes out as its padded size followed by a field of that size. "v1" gives the
        // int 4, then the two text bytes and two zeros; null or empty gives 0 and no field bytes.
        builder1.writeInt(builder1.computeStringSize(macAddress));
        builder1.writeString(macAddress, builder1.computeStringSize(macAddress));
        builder1.writeInt(builder1.computeStringSize(agentId));
        builder1.writeString(agentId, builder1.computeStringSize(agentId));
        builder1.writeInt(builder1.computeStringSize(bigAgentId));
        builder1.writeString(bigAgentId, builder1.computeStringSize(bigAgentId));
        builder1.writeInt(builder1.computeStringSize(appVersion));
        builder1.writeString(appVersion, builder1.computeStringSize(appVersion));
        builder1.writeInt(builder1.computeStringSize(appSecret));
        builder1.writeString(appSecret, builder1.computeStringSize(appSecret));

        // The digest covers exactly the bytes builder2 writes after it, so both builders must
        // write the same fields in the same order.
        String digest = Base64Util.md5WithSalt(builder1.toByteArray());

        PacketBuilder builder2 = new PacketBuilder();
        // The digest text fills a 32-byte field, cut or zero-padded by writeString.
        builder2.writeString(digest, 32);
        builder2.writeInt(ApiConstants.PROTOCOL_VERSION);
        builder2.writeInt(appId);
        builder2.writeString(timestamp, 32);
        builder2.writeInt(channelType);
        builder2.writeInt(builder2.computeStringSize(macAddress));
        builder2.writeString(macAddress, builder2.computeStringSize(macAddress));
        builder2.writeInt(builder2.computeStringSize(agentId));
        builder2.writeString(agentId, builder2.computeStringSize(agentId));
        builder2.writeInt(builder2.computeStringSize(bigAgentId));
        builder2.writeString(bigAgentId, builder2.computeStringSize(bigAgentId));
        builder2.writeInt(builder2.computeStringSize(appVersion));
        builder2.writeString(appVersion, builder2.computeStringSize(appVersion));
        builder2.writeInt(builder2.computeStringSize(appSecret));
        builder2.writeString(appSecret, builder2.computeStringSize(appSecret));

        String packet = builder2.toEncodedString();
        Map<String, String> params = new HashMap<>();
        params.put("hex", packet);
        params.put("resultType", "text");
        // Activation uses the same form fields and endpoint as the event methods.
        requestPost(ApiConstants.getHandleMsgUrl(), params, callback);
    }

    /**
     * 游戏事件上报
     *
     * @param type      type
     * @param userId    userId
     * @param serverId  serverId
     * @param msg       msg
     * @param callback  callback
     */
    public static void sendEvent(int type, String userId, String serverId, String msg, ResultCallback callback) {
        // userId and serverId must both be non-null, because buildEventPacket calls trim on them.
        String packet = buildEventPacket(type, userId, serverId, msg);
        sendPacket(packet, callback);
    }

    /**
     * 基础事件上报
     *
     * @param type      type
     * @param serverId  serverId
     * @param msg       msg
     * @param callback  callback
     */
    public static void sendEventWithExtra(int type, String serverId, String msg, ResultCallback callback) {
        // Passes an empty userId, so the stored account's userId is always sent.
        String packet = buildEventPacket(type, "", serverId, msg);
        sendPacket(packet, callback);
    }

    /**
     * 账户事件上报
     *
     * @param type     type
     * @param token    token
     * @param msg      msg
     * @param callback callback
     */
    public static void sendAccountEvent(int type, String token, String msg, ResultCallback callback) {
        // The token travels only through the five-argument builder, and userId and serverId both
        // fall back to the stored account.
        String packet = buildEventPacket(type, "", "", token, msg);
        sendPacket(packet, callback);
    }

    /**
     * 基础事件上报
     *
     * @param type      type
     * @param statement statement
     * @param callback  callback
     */
    public static void sendBasicEvent(int type, String statement, ResultCallback callback) {
        // The statement travels in the msg slot.
        String packet = buildEventPacket(type, "", "", statement);
        sendPacket(packet, callback);
    }

    /**
     * 通过账号信息生成事件包
     *
     * @param type      type
     * @param userId    userId
     * @param serverId  serverId
     * @param msg       msg
     * @return String
     */
    private static String buildEventPacket(int type, String userId, String serverId, String msg) {
        // An empty token keeps its slot in the layout, as a size of 0 with no field bytes.
        return buildEventPacket(type, userId, serverId, "", msg);
    }

    /**
     * 通过账号信息生成事件包
     *
     * @param type      type
     * @param userId    userId
     * @param serverId  serverId
     * @param token     token
     * @param msg       msg
     * @return String
     */
    private static String buildEventPacket(int type, String userId, String serverId,
                                            String token, String msg) {
        // account
        AccountManager.AccountInfo account = AccountManager.getAccount();
        // getAccount reloads from LocalStore when it is available, so each event carries the
        // latest saved app and user fields.
        String macAddr = account.getMacAddress();
        final int channelType = GameInfo.DEFAULT_CHANNEL_TYPE;
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Only types 3 and 4 may override the user with a non-blank argument. sendEvent(3, "u1",
        // ...) sends u1, but sendEvent(1, "u1", ...) sends the account's userId.
        userId = (type == 4 ||
                type == 3) &&
                !userId.trim().isEmpty() ?
                userId : account.getUserId();
        // A blank serverId, such as the empty string from the wrapper methods, falls back to the
        // account's serverId.
        serverId = serverId.trim().isEmpty() ?
                account.getServerId() : serverId;
        String agentId = account.getAgentId();
        String bigAgentId = account.getBigAgentId();
        String version = account.getAppVersion();

        // packet to digest
        PacketBuilder builder1 = new PacketBuilder();
        // The leading int tells events, 512, apart from activation.
        builder1.writeInt(ApiConstants.PROTOCOL_TYPE);
        builder1.writeInt(account.getAppId());
        builder1.writeString(timestamp, 32);
        builder1.writeInt(channelType);
        builder1.writeInt(builder1.computeStringSize(macAddr));
        builder1.writeString(macAddr, builder1.computeStringSize(macAddr));
        builder1.writeInt(builder1.computeStringSize(agentId));
        builder1.writeString(agentId, builder1.computeStringSize(agentId));
        builder1.writeInt(builder1.computeStringSize(bigAgentId));
        builder1.writeString(bigAgentId, builder1.computeStringSize(bigAgentId));
        builder1.writeInt(builder1.computeStringSize(version));
        builder1.writeString(version, builder1.computeStringSize(version));
        // Fetched once and reused in builder2, so the digested and sent device text match.
        String info1 = DeviceInfo.getInfo();
        builder1.writeInt(builder1.computeStringSize(info1));
        builder1.writeString(info1, builder1.computeStringSize(info1));
        // The event type sits between the device text and the token, as a plain int with no size
        // prefix.
        builder1.writeInt(type);
        builder1.writeInt(builder1.computeStringSize(token));
        builder1.writeString(token, builder1.computeStringSize(token));
        builder1.writeInt(builder1.computeStringSize(userId));
        builder1.writeString(userId, builder1.computeStringSize(userId));
        builder1.writeInt(builder1.computeStringSize(serverId));
        builder1.writeString(serverId, builder1.computeStringSize(serverId));
        builder1.writeInt(builder1.computeStringSize(msg));
        builder1.writeString(msg, builder1.computeStringSize(msg));

        String digest = Base64Util.md5WithSalt(builder1.toByteArray());

        // packet to send
        PacketBuilder builder2 = new PacketBuilder();
        builder2.writeString(digest, 32);
        builder2.writeInt(ApiConstants.PROTOCOL_TYPE);
        builder2.writeInt(account.getAppId());
        builder2.writeString(timestamp, 32);
        builder2.writeInt(channelType);
        builder2.writeInt(builder2.computeStringSize(macAddr));
        builder2.writeString(macAddr, builder2.computeStringSize(macAddr));
        builder2.writeInt(builder2.computeStringSize(agentId));
        builder2.writeString(agentId, builder2.computeStringSize(agentId));
        builder2.writeInt(builder2.computeStringSize(bigAgentId));
        builder2.writeString(bigAgentId, builder2.computeStringSize(bigAgentId));
        builder2.writeInt(builder2.computeStringSize(version));
        builder2.writeString(version, builder2.computeStringSize(version));
        builder2.writeInt(builder2.computeStringSize(info1));
        builder2.writeString(info1, builder2.computeStringSize(info1));
        builder2.writeInt(type);
        builder2.writeInt(builder2.computeStringSize(token));
        builder2.writeString(token, builder2.computeStringSize(token));
        builder2.writeInt(builder2.computeStringSize(userId));
        builder2.writeString(userId, builder2.computeStringSize(userId));
        builder2.writeInt(builder2.computeStringSize(serverId));
        builder2.writeString(serverId, builder2.computeStringSize(serverId));
        builder2.writeInt(builder2.computeStringSize(msg));
        builder2.writeString(msg, builder2.computeStringSize(msg));

        // The outgoing value is Base64 of builder2, not hex, despite the "hex" request parameter.
        return builder2.toEncodedString();
    }

    /**
     * Sends with a callback that only logs the outcome through Logger.
     */
    private static void sendPacketWithLog(String packet) {
        sendPacket(packet, new ResultCallback() {
            @Override
            public void onSuccess(int code) {
                Logger.info("reportEvent success, code: " + code);
            }

            @Override
            public void onFailure(int inCode, String message) {
                Logger.warn("reportEvent failed, code: " + inCode + " message: " + message);
            }
        });
    }

    private static void sendPacket(String packet, ResultCallback callback) {
        Map<String, String> params = new HashMap<>();
        // Same parameter names and resultType value as sendActivation's request.
        params.put("hex", packet);
        params.put("resultType", "text");
        requestPost(ApiConstants.getHandleMsgUrl(), params, callback);
    }

    private static String buildQueryUrl(String baseUrl, Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder(baseUrl);

        // 构建参数
        boolean isFirstParam = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first parameter starts the query with ? unless the base URL already has one;
            // every later parameter uses &.
            if (isFirstParam && !baseUrl.contains("?")) {
                urlBuilder.append("?");
            } else {
                urlBuilder.append("&");
            }
            isFirstParam = false;

            // Keys and values are appended as given, with no URL encoding.
            urlBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        }

        return urlBuilder.toString();
    }

    private static void requestGet(String url, Map<String, String> params, ResultCallback callback) {
        final String urlString = buildQueryUrl(url, params);
        final StringBuilder resultBuilder = new StringBuilder();

        class GetTask implements Callable<String> {
            public String doGet() throws IOException {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                InputStream inputStream = null;

                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connecting and reading each time out after 5 seconds.
                    conn.setConnectTimeout(5000); // 5秒超时
                    conn.setReadTimeout(5000);

                    int responseCode = conn.getResponseCode();
                    // A non-200 status leaves the result empty without an exception.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            resultBuilder.append(line);
                        }
                    }

                } catch (Exception e) {
                    // Failures are only printed, and whatever text was read so far is still
                    // returned.
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return resultBuilder.toString();
            }

            @Override
            public String call() throws IOException {
                return doGet();
            }
        }

        FutureTask<String> task = new FutureTask<String>(new GetTask());
        // The task runs on its own thread and its result is not read, so this returns before the
        // request completes.
        new Thread(task).start();
    }

    private static void requestPost(String url, Map<String, String> params, ResultCallback callback) {
        // Collects the response body, which is then parsed and also returned by the task.
        final StringBuilder resultBuilder = new StringBuilder();

        class PostTask implements Callable<String> {
            public String doPost() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                InputStream inputStream = null;

                try {
                    URL urlPath = new URL(url);
                    conn = (HttpURLConnection) urlPath.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10 * 1000);//10s
                    conn.setReadTimeout(10 * 1000);//10s
                    //post
                    conn.setDoOutput(true);//需要输出
                    conn.setDoInput(true);//获取字节流
                    conn.setUseCaches(false);  // 禁止缓存
                    conn.setInstanceFollowRedirects(true);  // 是否重定向

                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // 1.获取URLConnection对象对应的输出流
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    // 【重点】请求体里的内容: key1=value1&key2=value2 的形式
                    StringBuilder content = new StringBuilder();
                    // 遍历keySet
                    for (String key : params.keySet()) {
                        // Values are URL-encoded as UTF-8, so the body is ASCII.
                        // DataOutputStream.writeBytes keeps only the low byte of each char, so
                        // nothing is lost, and keys are written as they are.
                        String encodedValue = URLEncoder.encode(params.get(key), "UTF-8");
                        // Every pair ends with &, leaving a trailing & after the last one. Pair
                        // order follows HashMap iteration and is not fixed.
                        content.append(key).append("=").append(encodedValue).append("&");
                    }
                    // 2.写入参数到请求中
                    out.writeBytes(content.toString());
                    // 3.刷新、关闭
                    out.flush();
                    out.close();

                    // Waits for the reply, so the body must be fully written and the stream closed
                    // before this call.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            resultBuilder.append(line);
                        }
                        // response result.
                        ResponseParser parser = new ResponseParser();
                        // readLine drops line breaks, so the parser sees the body as one joined
                        // line.
                        parser.parse(resultBuilder.toString());
                        if (callback != null) {
                            // The code is read before setCommand(64), so that call cannot change
                            // the value passed to onSuccess.
                            int code = parser.getCode();
                            parser.setCommand(64);
                            callback.onSuccess(code);
                        }
                    } else {
                        if (callback != null) {
                            // Any status other than 200 maps to CODE_RESPONSE_FAILED and its
                            // message, without reading the body.
                            callback.onFailure(ApiConstants.CODE_RESPONSE_FAILED, ApiConstants.MSG_RESPONSE_FAILED);
                        }
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        // IOExceptions, including 10-second timeouts and failures while writing
                        // the body, map to CODE_REQUEST_EXCEPTION.
                        callback.onFailure(ApiConstants.CODE_REQUEST_EXCEPTION, ApiConstants.MSG_REQUEST_EXCEPTION);
                    }
                } finally {
                    // Closing the reader also closes the response stream, and disconnect then
                    // releases the connection.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return resultBuilder.toString();
            }

            @Override
            public String call() {
                return doPost();
            }
        }

        FutureTask<String> task = new FutureTask<String>(new PostTask());
        // An unchecked exception in the task, from the parser or a callback, is kept by the
        // FutureTask, which is not read. It is neither thrown here nor reported through the
        // callback.
        new Thread(task).start();
    }
}
