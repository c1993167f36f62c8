/*
 * One static helper; each signature is appended as given, with no encoding or trimming.
 */
package app.security;

import java.util.List;

/**
 * The batch signing answers: the signatures of a batch in one text, in the order of the items,
 * joined by '#' as the page joins the items of the batch it sends ("b64#b64").
 */
public final class SignatureUtils {

    public static final String SEPARATOR = "#";

    /** e.g. ["a", "b"] gives "a#b"; an empty list gives "". */
    public static String respFromArray(List<String> signatures) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < signatures.size(); i++) {
            // The separator precedes every item but the first, so n items give n - 1 separators
            // and no trailing '#'.
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(signatures.get(i));
        }
        return sb.toString();
    }
}
