/*
 * One static helper that starts a StringBuilder with two strings, for callers that keep appending.
 */
package text;

public final class StringBuilders {
    /**
     * A builder holding first followed by second.
     */
    public static StringBuilder of(String first, String second) {
        StringBuilder builder = new StringBuilder(first);
        builder.append(second);
        return builder;
    }
}
