/*
 * Static JSON helpers: one reports whether a text parses as a JSON object, and the other packs the
 * device model and OS release into a JSON string.
 */
package com.melsaro.gameanalytics.util;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息工具
 */
public class DeviceInfo {
    // 文本能否解析为JSON对象
    public static boolean isJsonObject(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    // 设备信息：机型与系统版本的JSON文本
    public static String getInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("release", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A failed put is only printed, and the fields added before it are still returned.
        return info.toString();
    }
}
