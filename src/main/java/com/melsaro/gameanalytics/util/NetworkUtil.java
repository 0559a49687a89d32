/*
 * Static helpers that query ConnectivityManager for connection state and read the device's Wi-Fi
 * MAC address. getWifiMacAddress reads the wlan0 interface directly and falls back to WifiManager
 * only when that throws.
 */
package com.melsaro.gameanalytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;

public class NetworkUtil {
    //判断网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Logger.log("NetWork_Statue : ConnectivityManager == null");
            return false;
        } else {
            //如果仅仅是用来判断网络连接
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Returns true as soon as any listed network is CONNECTED, not just the active
                    // one.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        Logger.log("NetWork_Statue : ConnectivityManager == Availabel");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 判断是否是wifi连接
    public static boolean isWifi(Context context) {
        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // 判断是否是移动数据连接
    public static boolean isMobile(Context context) {
        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // 获取活动网路信息
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns null when no network is active, which isWifi and isMobile treat as false; a null
        // manager is not checked here.
        return manager.getActiveNetworkInfo();
    }

    // 获取wifi mac地址
    public static String getWifiMacAddress(Context context) {
        // This value survives only when the fallback below does not replace it; if there is no
        // wlan0 interface, "" is returned instead.
        String mac = "02:00:00:00:00:00";

        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            if (null != networkInterface) {
                byte[] addrBytes = networkInterface.getHardwareAddress();

                StringBuilder buf = new StringBuilder();
                for (byte addrByte : addrBytes) {
                    // Each byte becomes two uppercase digits and a colon, so bytes 0x0A and 0xBB
                    // give "0A:BB:" before the last colon is removed.
                    buf.append(String.format("%02X:", addrByte));
                }
                // Guards the trim when the address array is empty, which leaves mac as "".
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                mac = buf.toString();
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                try {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    mac = wifiInfo.getMacAddress();
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return mac;
    }
}
