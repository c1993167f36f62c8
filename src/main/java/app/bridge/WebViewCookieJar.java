/*
 * Lets OkHttp read and write cookies through the web view's CookieManager, so requests made
 * outside the web view send and keep the same cookies.
 */
package app.bridge;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebViewCookieJar implements CookieJar {
    public CookieManager cookieManager;

    @Override
    public final List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.host();
        // Cookies are looked up by the request's host string alone.
        String cookieString = this.cookieManager.getCookie(urlString);
        if (cookieString != null && !cookieString.isEmpty()) {
            // CookieManager gives name=value pairs joined by semicolons, and each piece is parsed
            // against the request URL; "a=1; b=2" yields cookies a and b.
            String[] cookieHeaders = cookieString.split(";");
            List<Cookie> cookies = new ArrayList<Cookie>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                cookies.add(Cookie.parse(url, header));
            }

            return cookies;
        }

        return Collections.emptyList();
    }

    @Override
    public final void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.host();

        for (Cookie cookie : cookies) {
            // Each cookie is written in Cookie.toString form, attributes included, under the host
            // of the response.
            this.cookieManager.setCookie(urlString, cookie.toString());
        }
    }
}
