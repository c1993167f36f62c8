/*
 * An abstract holder of static helpers; join builds its text in one StringBuilder and puts the
 * separator only between items.
 */
package db;

import java.util.Iterator;

/**
 * Small helpers shared by the app (SQL text building ...). Event base classes extend it.
 */
public abstract class SqlUtils {

    /**
     * Joins the items' text with the separator; for example (" and ", [a, b]) gives "a and b" and
     * an empty list gives "".
     */
    public static String join(CharSequence separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        if (it.hasNext()) {
            // The first item goes in without a separator, so none leads or trails. A null item
            // shows as "null", and null items throws NullPointerException.
            sb.append(it.next());
            while (it.hasNext()) {
                sb.append(separator).append(it.next());
            }
        }
        return sb.toString();
    }
}
