/*
 * Writes every SDK log line under one fixed tag; debug, info and warn lines are dropped unless the
 * static debug flag is set, while both error methods always log.
 */
package com.melsaro.gameanalytics.util;

import android.util.Log;

/**
 * 日志工具：调试日志仅在Debug模式下输出，错误日志始终输出
 */
public class Logger {
    private static final String TAG = "PokerAnalytics";

    // 默认关闭，由游戏通过 PokerAnalytics.setDebugMode 打开
    private static boolean debugMode = false;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (debugMode) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        if (debugMode) {
            Log.w(TAG, message);
        }
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        // The caller's tag becomes a prefix of the message, because the Android tag stays fixed.
        Log.e(TAG, tag + ": " + message);
    }
}
