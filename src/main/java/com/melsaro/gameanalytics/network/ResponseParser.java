/*
 * Turns a server reply body into an integer result code that getCode returns; the code starts as
 * the failure constant and each parse call overwrites it.
 */
package com.melsaro.gameanalytics.network;

import com.melsaro.gameanalytics.config.ApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器响应解析器
 */
public class ResponseParser {
    private int code = ApiConstants.CODE_RESPONSE_FAILED;
    private int command;

    // 解析响应文本：JSON对象中的整数code即结果；不是这样的对象时为响应失败
    public void parse(String body) {
        try {
            // A missing or non-numeric code field also throws JSONException, so such a body ends
            // as the failure code too.
            code = new JSONObject(body).getInt("code");
        } catch (JSONException e) {
            code = ApiConstants.CODE_RESPONSE_FAILED;
        }
    }

    public int getCode() {
        return code;
    }

    public void setCommand(int command) {
        this.command = command;
    }
}
