/*
 * Names two browser kinds and holds a read-only list of two Android browser package names.
 */
package app.signer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum BrowserType {
    CHROME,
    ANDROID;

    public static final List<String> browserPackages = Collections.unmodifiableList(Arrays.asList(
        "com.android.browser",
        "com.android.chrome"
    ));
}
