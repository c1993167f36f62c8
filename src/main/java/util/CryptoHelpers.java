/*
 * Two stateless static helpers: one finishes a delimited string in the caller's builder, the other
 * checks an object's type.
 */
package util;

/**
 * The app's own helper class: small string and device checks used by the crypto code.
 */
public final class CryptoHelpers {

    /** Appends the delimiter and the last part and returns the text, e.g. ("a:b", ":", "c") gives "a:b:c". */
    public static String appendLast(StringBuilder builder, String delimiter, String last) {
        // The builder is changed in place, so the caller's builder keeps the appended text after
        // the call.
        return builder.append(delimiter).append(last).toString();
    }

    /**
     * Whether the object is a FragmentActivity, which the biometric prompt of the key store keys
     * needs (false for null).
     */
    public static boolean isFragmentActivity(Object activity) {
        return activity instanceof androidx.fragment.app.FragmentActivity;
    }
}
