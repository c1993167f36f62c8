package app.bridge;

import e3.h_2;

import java.nio.charset.Charset;

public abstract class BomCharsetDetector {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset UTF_16BE = Charset.forName("UTF-16BE");
    public static final Charset UTF_16LE = Charset.forName("UTF-16LE");
    public static final Charset UTF_32BE = Charset.forName("UTF-32BE");
    public static final Charset UTF_32LE = Charset.forName("UTF-32LE");
    public static final h_2 UTF8_BOM = h_2.a("efbbbf");
    public static final h_2 UTF16BE_BOM = h_2.a("feff");
    public static final h_2 UTF16LE_BOM = h_2.a("fffe");
    public static final h_2 UTF32BE_BOM = h_2.a("0000ffff");
    public static final h_2 UTF32LE_BOM = h_2.a("ffff0000");

    /**
     * The first matching prefix wins. Input that matches no prefix, including an empty array,
     * yields defaultValue.
     */
    public static Charset detectCharset(byte[] responseBody, Charset defaultValue) {
        if (startsWithBom(responseBody, UTF8_BOM))
            return UTF_8;
        else if (startsWithBom(responseBody, UTF16BE_BOM))
            return UTF_16BE;
        else if (startsWithBom(responseBody, UTF16LE_BOM))
            return UTF_16LE;
        else if (startsWithBom(responseBody, UTF32BE_BOM))
            return UTF_32BE;
        else if (startsWithBom(responseBody, UTF32LE_BOM))
            return UTF_32LE;
        else
            return defaultValue;
    }

    /**
     * False when bytes is shorter than the prefix. Otherwise compares prefix.a element by element
     * from index 0. A null array throws.
     */
    public static boolean startsWithBom(byte[] bytes, h_2 prefix) {
        if (bytes.length < prefix.a.length)
            return false;
        for (int i = 0; i < prefix.a.length; i++) {
            if (bytes[i] != prefix.a[i])
                return false;
        }
        return true;
    }
}
