/*
 * Accumulates a binary packet in a fixed 4096-byte ByteBuffer from little-endian ints and
 * fixed-width, zero-padded UTF-8 string fields. It then hands the bytes out, raw or through
 * Base64Util.encode. All writes must come before toByteArray or toEncodedString, since each of
 * these flips the buffer for reading.
 */
package com.melsaro.gameanalytics.network;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.melsaro.gameanalytics.util.Logger;

/**
 * 协议包构建器
 */
public class PacketBuilder {
    private ByteBuffer buffer = null;
    public PacketBuilder()  {
        // Fixed capacity: a write past 4096 bytes makes ByteBuffer.put throw
        // BufferOverflowException.
        buffer = ByteBuffer.allocate(4096);
    }

    public void writeInt(int value) {
        byte[] bytes = new byte[4];
        int index = 0;
        while (index < bytes.length) {
            // Least significant byte first, so 512 is written as 00 02 00 00.
            bytes[index] = (byte) (value >>> index * 8);
            index++;
        }

        buffer.put(bytes);
    }

    public void writeInts(int[] values) {
        for (int n = 0; n < values.length; ++n) {
            writeInt(values[n]);
        }
    }

    public void writeBytes(byte[] bytes) {
        buffer.put(bytes);
    }

    public void writeString(String src, int length) {
        byte[] out;
        byte[] field = new byte[length];
        if (null != src && src.trim().length() > 0) {
            try {
                out = src.getBytes("UTF-8");
                // Longer text is cut at length bytes, and shorter text leaves zero bytes after it.
                // Null or blank input writes length zeros.
                System.arraycopy(out, 0, field, 0, out.length < length ? out.length : length);
            } catch (UnsupportedEncodingException ex) {
                Logger.error("UnsupportedEncodingException", "[response stream factory encoding exception.]");
            }
        }
        buffer.put(field);
    }

    public String toEncodedString() {
        ((Buffer) buffer).flip();

        if(buffer.limit() == 0) {
            return "";
        }

        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return Base64Util.encode(data);
    }

    public byte[] toByteArray() {
        ((Buffer) buffer).flip();

        if(buffer.limit() == 0) {
            return null;
        }

        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    public int computeStringSize(String str) {
        if(str == null || str.length() <= 0) {
            return 0;
        }
        try {
            int size =  str.getBytes("UTF-8").length * 2;
            // Twice the UTF-8 length, rounded up to a multiple of four: "abc" is 3 bytes, doubled
            // to 6, then rounded to 8.
            return (size % 4 == 0 ? size : (size/4 + 1) * 4);
        } catch (Exception e) {
            return 0;
        }
    }
}
