/*
 * One varargs helper that joins strings in order through a single StringBuilder; a null array
 * itself throws NullPointerException in the loop.
 */
package util;

public final class TextUtil {
    /**
     * The parts joined in order; a null part reads "null".
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
