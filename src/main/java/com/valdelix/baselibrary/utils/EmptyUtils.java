/*
 * Byte and emptiness helpers: an emptiness test for text and collections, a 4-byte big-endian int
 * codec, ASCII encoding and a spaced hex dump.
 */
package com.valdelix.baselibrary.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class EmptyUtils {

    /**
     * True for null, empty text and an empty collection.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        // Any other type, such as an array or a map, counts as not empty.
        return obj instanceof Collection && ((Collection<?>) obj).isEmpty();
    }

    /** Big-endian, 4 bytes. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Big-endian, 4 bytes. */
    public static int bytesToInt(byte[] bytes) {
        // & 0xff stops sign extension; without it, byte 0xFF would turn into -1 and set all the
        // high bits. {1,2,3,4} gives 0x01020304, and fewer than four bytes throw.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Hex, for logs. */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Example: {0x0A, -1} gives "0A FF"; trim drops the last space, and an empty array
            // gives an empty string.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
