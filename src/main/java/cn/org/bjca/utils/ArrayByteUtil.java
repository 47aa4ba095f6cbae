/*
 * Converts between an int and four big-endian bytes; 0x01020304 maps to {1, 2, 3, 4} and back.
 */
package cn.org.bjca.utils;

/**
 * int 与 4 字节大端数组的转换
 */
public class ArrayByteUtil {

    public static byte[] intToByte(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Masking with 0xff stops sign extension, so byte -1 contributes 255 rather than all ones;
     * offset + 3 must lie within the array.
     */
    public static int byteToInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
