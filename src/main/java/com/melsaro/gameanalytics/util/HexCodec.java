/*
 * Converts between byte arrays, hex text and GB2312 strings. toHexString and stringToHex produce
 * uppercase hex, while fromHexGb2312 and hexToGb2312String parse hex pairs back into bytes and
 * decode them as GB2312.
 */
package com.melsaro.gameanalytics.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class HexCodec {
    private static final String HEX_UPPER = "0123456789ABCDEF";

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The & 0xF0 drops the sign extension of the promoted byte, so byte -1 gives 0xF0 >> 4
            // = 15, which is 'F', followed by 'F' again.
            sb.append(HEX_UPPER.charAt((b[i] & 0xF0) >> 4));
            sb.append(HEX_UPPER.charAt(b[i] & 0x0F));
        }

        return sb.toString();
    }

    /**
     * hexString转字符串
     */
    public static String fromHexGb2312(String in) {
        // An odd trailing character is ignored, so "41A" gives one byte. A pair that fails to
        // parse leaves its byte at 0, and parsing continues.
        byte[] bytes = new byte[in.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                bytes[i] = (byte) Integer.parseInt(
                        in.substring(2 * i, 2 * i + 2), 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 解码失败时返回原字符串
        String out = in;
        try {
            out = new String(bytes, "GB2312");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    // 字符串转Hex String
    public static String stringToHex(String str) {
        // GB2312 bytes, the charset that hexToGb2312String and fromHexGb2312 decode.
        return toHexString(str.getBytes(Charset.forName("GB2312")));
    }

    /**
     * 从十六进制字符串转GB2312字符串
     */
    public static String hexToGb2312String(String sHex) {
        ByteArrayOutputStream byte_out = new ByteArrayOutputStream(
                sHex.length() / 2);
        // Needs an even length made only of uppercase digits; with an odd length, charAt(i + 1)
        // throws on the last pair.
        for (int i = 0; i < sHex.length(); i += 2) {
            byte_out.write(HEX_UPPER.indexOf(sHex.charAt(i)) << 4
                    | HEX_UPPER.indexOf(sHex.charAt(i + 1)));
        }
        String result = "";
        try {
            result = new String(byte_out.toByteArray(), "GB2312");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
