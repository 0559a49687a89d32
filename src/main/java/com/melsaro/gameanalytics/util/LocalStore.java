/*
 * Wraps one private SharedPreferences file in static helpers that store and read values by key,
 * choosing the typed accessor from the runtime type of the value or the default. init must run
 * first. Before it, put does nothing and the getters return "" or null, while contains, remove2
 * and clear2 dereference prefs directly.
 */
package com.melsaro.gameanalytics.util;

import android.content.Context;
import android.content.SharedPreferences;

// 简易的手机内部存储工具类，仅适用于存储小量数据
public class LocalStore {
    private static String PREFS_NAME = "PokerGameInfo";

    private static SharedPreferences prefs;

    // 工具类初始化
    public static void init(Context context) {
        // Only the first successful init binds the file; later calls keep it, even with another
        // context.
        if (context != null && prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean isAvailable() {
        return prefs != null;
    }

    // 存储数据，不需要区分类型，因为内部转换为两个参数都是Object，然后对type的类型进行判断
    public static void put(String key, Object value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                // Unlisted types are stored as their toString text; a null value reaches this
                // branch and throws.
                editor.putString(key, value.toString());
            }

            // apply updates the in-memory copy at once, writes to disk in the background, and
            // returns no result.
            editor.apply();
        }
    }

    // 获取String数据类型，不需要区分类型
    public static String getString(String key) {
        return prefs != null ? prefs.getString(key, "") : "";
    }

    // 获取数据，不需要区分类型，因为内部转换为两个参数都是Object，然后对type的类型进行判断
    public static Object get(String key, Object default_value) {
        if (prefs != null) {
            if (default_value instanceof String) {
                return prefs.getString(key, (String) default_value);
            } else if (default_value instanceof Integer) {
                return prefs.getInt(key, (Integer) default_value);
            } else if (default_value instanceof Boolean) {
                return prefs.getBoolean(key, (Boolean) default_value);
            } else if (default_value instanceof Float) {
                return prefs.getFloat(key, (Float) default_value);
            } else if (default_value instanceof Long) {
                return prefs.getLong(key, (Long) default_value);
            }
        }

        // Also reached when default_value is null or of an unlisted type, so callers cannot tell
        // those cases from an uninitialized store.
        return null;
    }

    // 检查数据项是否存在
    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    // 删除数据
    public static void remove2(String key) {
        prefs.edit().remove(key).apply();
    }

    // 清空数据
    public static void clear2(String key) {
        // The key argument is ignored; every entry in the file is removed.
        prefs.edit().clear().apply();
    }
}
