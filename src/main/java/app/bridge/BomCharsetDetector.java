/*
 * Picks a text charset from a byte-order mark at the start of a byte array, or returns the
 * caller's default when no mark matches. detectCharset tests the marks through startsWithBom in a
 * fixed order and returns the charset of the first match; the Charset and ByteString constants
 * pair each of the five encodings with its mark.
 */
package app.bridge;

import okio.ByteString;

import java.nio.charset.Charset;

public abstract class BomCharsetDetector {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset UTF_16BE = Charset.forName("UTF-16BE");
    public static final Charset UTF_16LE = Charset.forName("UTF-16LE");
    public static final Charset UTF_32BE = Charset.forName("UTF-32BE");
    public static final Charset UTF_32LE = Charset.forName("UTF-32LE");
    public static final ByteString UTF8_BOM = ByteString.decodeHex("efbbbf");
    public static final ByteString UTF16BE_BOM = ByteString.decodeHex("feff");
    public static final ByteString UTF16LE_BOM = ByteString.decodeHex("fffe");
    public static final ByteString UTF32BE_BOM = ByteString.decodeHex("0000feff");
    public static final ByteString UTF32LE_BOM = ByteString.decodeHex("fffe0000");

    /**
     * An empty or short array matches no mark and gets defaultValue back unchanged.
     */
    public static Charset detectCharset(byte[] responseBody, Charset defaultValue) {
        // UTF-8 is tested first; its three-byte mark shares no prefix with the others. Example:
        // bytes ff fe 41 00 fail UTF-8 and UTF-16BE, fail the four-byte UTF-32LE test at byte 2
        // (41 is not 00), then match UTF-16LE.
        if (startsWithBom(responseBody, UTF8_BOM))
            return UTF_8;
        else if (startsWithBom(responseBody, UTF16BE_BOM))
            return UTF_16BE;
        // UTF-32LE's BOM begins with UTF-16LE's: it is tried first
        else if (startsWithBom(responseBody, UTF32LE_BOM))
            return UTF_32LE;
        else if (startsWithBom(responseBody, UTF16LE_BOM))
            return UTF_16LE;
        else if (startsWithBom(responseBody, UTF32BE_BOM))
            return UTF_32BE;
        else
            return defaultValue;
    }

    /**
     * False when bytes is shorter than the prefix. Otherwise compares the prefix byte by byte
     * from index 0. A null array throws.
     */
    public static boolean startsWithBom(byte[] bytes, ByteString prefix) {
        if (bytes.length < prefix.size())
            return false;
        for (int i = 0; i < prefix.size(); i++) {
            // getByte returns a signed byte, so the mark's 0xef compares equal to the array's -17
            // without masking.
            if (bytes[i] != prefix.getByte(i))
                return false;
        }
        return true;
    }
}
