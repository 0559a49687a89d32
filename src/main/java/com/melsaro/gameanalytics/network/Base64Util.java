package com.melsaro.gameanalytics.network;

import android.util.Base64;

import com.melsaro.gameanalytics.util.HexCodec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Base64Util {
    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    // 加盐并计算MD5
    public static String md5WithSalt(byte[] data) {
        // Sized for the data plus an 18-byte salt. The salt literal must stay exactly 18 bytes, or
        // the copy below runs past the end or leaves trailing zero bytes.
        byte[] salted = new byte[data.length + 18];
        System.arraycopy(data, 0, salted, 0, data.length);
        byte[] saltBytes = "REPLACE_WITH_SALT!".getBytes();
        for (int i = 0; i < saltBytes.length; i++) {
            salted[data.length + i] = saltBytes[i];
        }

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(salted);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("System doesn't support MD5 algorithm.");
        }

        // 小写的Hex String
        return new String(toHexChars(messageDigest.digest()));
    }

    // 字节(byte)转Hex
    private static char[] toHexChars(byte[] raw) {
        int len = raw.length;
        char[] out = new char[len << 1];
        for (int i = 0, j = 0; j < len; j++) {
            // Each byte becomes two chars, high nibble first. Byte 0xAB picks table entries 10
            // then 11, so a 16-byte MD5 digest yields 32 chars.
            out[i++] = HEX_LOWER[(0xF0 & raw[j]) >>> 4];
            out[i++] = HEX_LOWER[0x0F & raw[j]];
        }

        return out;
    }

    // 标准Base64编码，不换行
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // 字节(byte)转Hex
    public static String toHexString(byte[] b) {
        return HexCodec.toHexString(b);
    }
}
