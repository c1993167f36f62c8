/*
 * Static converters with no state; every one passes null through, and the alternate names forward
 * to a few shared bodies. Hex comes out in upper case and is read in either case.
 */
package codec;

import java.nio.charset.StandardCharsets;

/**
 * Hex and text conversions: bytes to upper-case hex and back, text to UTF-8 bytes and back.
 */
public final class CharTable {
    /**
     * chars refers to this same array object, so a write to an element shows through both names.
     */
    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /** The same table as HEX_CHARS. */
    public static final char[] chars = HEX_CHARS;

    /** Upper-case hex, two digits per byte; null stays null. */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xF is
            // 10, giving 'A'; then -85 & 0xF is 11, giving 'B'.
            out[2 * i] = HEX_CHARS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX_CHARS[bytes[i] & 0xF];
        }
        return new String(out);
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }

    public static String encode(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * Hex (either case) to bytes; null stays null. An odd length or a non-hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length();
        // Checked before the loop so charAt(i + 1) never runs past the end. An empty string gives
        // an empty array.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid hex digit");
            }
            // For "0a": hi is 0, lo is 10, and the byte is 0x0A.
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] decode(String hex) {
        return fromHex(hex);
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    /** UTF-8 bytes of the text; null stays null. */
    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] encodeDefault(String text) {
        return toBytes(text);
    }

    /** The text of UTF-8 bytes; null stays null. */
    public static String toText(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return toText(bytes);
    }

    /** Signing flag 0x1: the text as UTF-16LE (Windows "Unicode") bytes; null stays null. */
    public static byte[] toUtf16LeBytes(String text) {
        // The UTF-16LE charset writes no byte-order mark, so "A" becomes 0x41 0x00.
        return text == null ? null : text.getBytes(java.nio.charset.Charset.forName("UTF-16LE"));
    }

    /** Signing flag 0x2: the text as Big5 bytes (the local code page); null stays null. */
    public static byte[] toBig5Bytes(String text) {
        // Characters that Big5 cannot encode become the charset's replacement byte instead of
        // throwing.
        return text == null ? null : text.getBytes(java.nio.charset.Charset.forName("Big5"));
    }
}
