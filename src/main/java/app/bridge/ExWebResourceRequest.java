/*
 * Plain holder for a web resource request's URI, frame flag, redirect flag, method and headers,
 * with a toString for logging.
 */
package app.bridge;

import android.net.Uri;

import java.util.Map;

public final class ExWebResourceRequest {
    public Uri uri;
    public boolean forMainFrame;
    public boolean redirect;
    public String method;
    public Map requestHeaders;

    @Override
    public final String toString() {
        // contentType is printed as the fixed text 'null'; the class has no such field.
        return "ExWebResourceRequest{uri=" + this.uri + ", forMainFrame=" + this.forMainFrame + ", redirect=" + this.redirect + ", method='" + this.method + "', requestHeaders=" + this.requestHeaders + ", contentType='null'}";
    }
}
