/*
 * Hands out a new WebViewCookieJar on each get call, wired to the process-wide WebView
 * CookieManager so that OkHttp shares the web view's cookies.
 */
package app.bridge;

import android.webkit.CookieManager;

import inject.Supplier;

public final class CookieJarFactory implements Supplier {
    public static final CookieJarFactory INSTANCE = new CookieJarFactory();

    @Override
    public Object get() {
        WebViewCookieJar jar = new WebViewCookieJar();
        jar.cookieManager = CookieManager.getInstance();
        return jar;
    }
}
