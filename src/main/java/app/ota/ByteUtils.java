package app.ota;

import bluz.FrameCodec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers for the OTA formats. Numbers are little endian, the low byte first, as in
 * FrameCodec's frames.
 */
public class ByteUtils {

    /**
     * Little endian throughout, like the FrameCodec readers and writers these delegate to.
     */
    public static class ByteNumbers {
        public static short toShort(byte[] data, int offset) {
            return FrameCodec.ByteUtils.readShort(data, offset);
        }

        public static short toShort(byte[] data) {
            return toShort(data, 0);
        }

        public static int toInt(byte[] data, int offset) {
            return FrameCodec.ByteUtils.readInt(data, offset);
        }

        public static int toInt(byte[] data) {
            return toInt(data, 0);
        }

        public static void putShort(byte[] data, int offset, short value) {
            // Low byte first: 0x1234 is stored as 0x34 then 0x12, the order toShort reads back.
            data[offset] = (byte) value;
            data[offset + 1] = (byte) (value >> 8);
        }

        public static void putInt(byte[] data, int offset, int value) {
            FrameCodec.ByteUtils.writeInt(data, offset, value);
        }
    }

    public static class ByteStrings {
        /**
         * Writes one byte a char.
         */
        public static void putChars(byte[] data, int offset, char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                // The cast keeps only the low 8 bits of each char, so a char above 0xFF loses its
                // high byte. data must have room for offset + chars.length bytes.
                data[offset + i] = (byte) chars[i];
            }
        }

        /**
         * The text of data[offset, offset + length), up to the first zero byte.
         */
        public static String bytesToString(byte[] data, int offset, int length) {
            int end = offset;
            // Stops at the first zero byte or at the end of the range; a range with no zero gives
            // its whole length.
            while (end < offset + length && data[end] != 0) {
                end++;
            }
            // ISO_8859_1 turns each byte into one char, the reverse of putChars for chars up to
            // 0xFF.
            return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The data zero-padded to a multiple of 4 bytes, so 4-byte words can be read to its end.
     */
    public static byte[] alignData(byte[] data) {
        // Rounds up to a multiple of 4: 5 gives 8, 8 stays 8, and 0 stays 0. copyOf fills the
        // added bytes with zeros.
        return Arrays.copyOf(data, (data.length + 3) & ~3);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String toHexString(byte[] data, int length) {
        return toHexString(data, length, 0);
    }

    public static String toHexString(byte[] data, int length, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < start + length; i++) {
            // A negative byte prints as its unsigned value, so -1 prints as FF.
            builder.append(String.format("%02X ", data[i]));
        }
        // trim removes the space after the last byte. A length of 0 gives "".
        return builder.toString().trim();
    }
}
