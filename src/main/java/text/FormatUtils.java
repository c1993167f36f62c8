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
}
