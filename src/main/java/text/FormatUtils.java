/*
 * Static helpers that put a value between string pieces, using String concatenation or a
 * StringBuilder. Both convert the value to text as append does, so null comes out as the text
 * null.
 */
package text;

/**
 * String building helpers.
 */
public final class FormatUtils {

    /**
     * The prefix followed by the text of value: (3, "version: ") gives "version: 3"; null prints
     * as "null".
     */
    public static String concat(Object value, String prefix) {
        return prefix + value;
    }

    /**
     * A builder holding the prefix, the text of value and the suffix: (2, "provider[", "]") gives
     * "provider[2]".
     */
    public static StringBuilder embrace(Object value, String prefix, String suffix) {
        // It returns the builder itself, so callers can keep appending before they call toString.
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
