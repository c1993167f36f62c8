/*
 * Sits in front of a web view's own client. Every callback is forwarded to delegate, except
 * resource requests whose schemeless URL starts with a prefix registered in the bridge's
 * filterCallbacks map. Those requests are replayed through OkHttp by buildFilteredResponse. When
 * the response is HTML, its decoded text goes to the bridge's notifyFilterResult with the matched
 * callback name, and the same bytes are then given back to the web view. Both delegate and bridge
 * are dereferenced without null checks, so they must be assigned before the web view issues any
 * request.
 */
package app.bridge;


import logging.Logger2;
import logging.LoggerFactory;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

public final class FilteringWebViewClient extends WebViewClient {
    public static final Logger2 LOG = LoggerFactory.getLogger(FilteringWebViewClient.class);

    public final OkHttpClient httpClient;
    /**
     * Receives every callback this class does not answer itself, including requests that match no
     * registered prefix.
     */
    public WebViewClient delegate;
    public FingerprintBridge bridge;
    public boolean hasDelegate;
    public FilteringWebViewClient(OkHttpClient okHttpClient) {
        this.httpClient = okHttpClient;
    }

    /**
     * Runs the request on the shared OkHttpClient and converts the outcome into a
     * WebResourceResponse. callbackName is the page function name passed on to notifyFilterResult
     * for HTML bodies. An interruption gives a 599 response, while an execution failure or an
     * IOException while reading an HTML body gives a 400. Both of these carry a null body stream.
     */
    public final WebResourceResponse buildFilteredResponse(ExWebResourceRequest request, String callbackName) {
        FilteringWebViewClient.LOG.debug(request, "filterRequest: {}");
        Request.Builder builder = new Request.Builder();
        final Uri uri = request.uri;
        String url = uri.toString();
        if (url == null) {
            throw new NullPointerException("url == null");
        }
        // web socket schemes are requested through their http counterparts
        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            url = "http:" + url.substring(3);
        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            url = "https:" + url.substring(4);
        }
        // HttpUrl.parse returns null for anything that is not http or https after the rewrite, and
        // the caller then receives an IllegalArgumentException.
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("unexpected url: ".concat(url));
        }
        builder.url(httpUrl);
        // A null body is passed, so only methods that OkHttp accepts without a body can be
        // replayed; for the others builder.method throws.
        builder.method(request.method, null);
        // Copies the incoming headers as given; Headers.of throws on a null name or value.
        builder.headers(Headers.of((Map<String, String>) request.requestHeaders));

        Request okReq = builder.build();

        final Response response;
        try {
            FilteringWebViewClient.LOG.info("start http request");
            Call call = this.httpClient.newCall(okReq);
            // Waits on ResponseFuture's get, which reports an interruption or a failed call
            // through the two catches below.
            response = new ResponseFuture(call).get();
        } catch (InterruptedException err) {
            FilteringWebViewClient.LOG.error("http timeout: ", err);
            // WebResourceResponse needs a status between 100 and 599 and a non-empty reason
            // phrase; the null stream leaves the page an empty body.
            return new WebResourceResponse("text/plain", "UTF-8", 599, "Timeout", null, null);
        } catch (ExecutionException err) {
            FilteringWebViewClient.LOG.error("http error: ", err);
            return new WebResourceResponse("text/plain", "UTF-8", 400, "Error", null, null);
        }

        FilteringWebViewClient.LOG.info("get http response");

        final ResponseBody body = response.body();
        InputStream wrappedInputStream = null;
        final MediaType contentType = body.contentType();
        // a response without a Content-Type has no MIME type nor charset and is not read as html
        final String mimeType = contentType == null ? null : contentType.type() + "/" + contentType.subtype();
        Charset headerCharset;
        try {
            // Any IllegalArgumentException while resolving the charset parameter is treated the
            // same as having no charset.
            headerCharset = contentType == null ? null : contentType.charset();
        } catch (IllegalArgumentException err) {
            headerCharset = null;
        }
        // This is the charset the web view is told about. When it is null, the web view chooses
        // for itself, even if the BOM check below picks an encoding for the callback's copy.
        final String charsetName = (headerCharset == null) ? null : headerCharset.name();
        final int code = response.code();
        // Only subtypes containing "html" are buffered, for example text/html and
        // application/xhtml+xml. Every other body streams straight through and the bridge is not
        // notified.
        if (contentType != null && contentType.subtype().contains("html")) {
            //為html，需讀取body判斷charset
            final String mediaType = contentType.toString();
            try {
                // bytes() reads the whole body into memory and consumes it, so the web view gets a
                // fresh ByteArrayInputStream over the same bytes.
                final byte[] wholeBuffer = body.bytes();
                final InputStream wrap = new ByteArrayInputStream(wholeBuffer);
                //HTTP Header沒有指定charset，透過BOM判斷
                final Charset encoding = (headerCharset == null) ? BomCharsetDetector.detectCharset(wholeBuffer, BomCharsetDetector.UTF_8) : headerCharset;
                final String resp = new String(wholeBuffer, encoding);
                // The callback receives the decoded text, the original URI string, the status code
                // and the full Content-Type value, parameters included.
                this.bridge.notifyFilterResult(callbackName, uri.toString(), code, mediaType, resp);
                wrappedInputStream = wrap;
            } catch (IOException err) {
                FilteringWebViewClient.LOG.error("http error: ", err);
                return new WebResourceResponse("text/plain", "UTF-8", 400, "Error", null, null);
            }
        } else {
            // Non-HTML bodies are handed over unread inside ResponseBodyStream.
            wrappedInputStream = new ResponseBodyStream(body);
        }

        Map<String, String> actualResponseHeaders = new HashMap<>();
        Headers multi = response.headers();
        // Collects distinct header names while ignoring case, so Vary and vary become one key,
        // spelled as first seen.
        Set<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0, size = multi.size(); i < size; i++) {
            keys.add(multi.name(i));
        }
        for (String key : Collections.unmodifiableSet(keys)) {
            // WebResourceResponse takes one value per name, so repeated headers are joined with
            // commas. For example, two Vary headers "Accept" and "Origin" become "Accept,Origin".
            actualResponseHeaders.put(key, TextUtils.join(",", multi.values(key)));
        }

        return new WebResourceResponse(
                mimeType,
                charsetName,
                code,
                response.message(),
                actualResponseHeaders,
                wrappedInputStream
        );
    }

    /**
     * Returns the callback name stored under the greatest key, in String order, that is a prefix
     * of the schemeless URL, or null if there is none. It walks downward from floorKey. For
     * example, with keys //a.com/ and //a.com/x/y, the URL //a.com/x/z has floor //a.com/x/y,
     * which is not a prefix, so lowerKey steps to //a.com/ and that key matches.
     */
    public final String matchCallback(Uri uri) {
        LOG.trace(uri, "shouldFilter: {}");
        // Dropping the scheme lets one key cover both http and https. Uri decodes this part and
        // excludes the fragment.
        String url = uri.getSchemeSpecificPart();
        if (!url.startsWith("//")) {
            // Ensures every candidate starts with //; for example, about:blank becomes //blank.
            url = "//" + url;
        }
        LOG.trace(url, "schemeless url: {}");
        String floor = (String) this.bridge.filterCallbacks.floorKey(url);
        // a longer registered key may sort between the url and its matching prefix
        while (floor != null && !url.startsWith(floor)) {
            floor = (String) this.bridge.filterCallbacks.lowerKey(floor);
        }
        // Also yields null when the map is empty, since floorKey then returns null.
        return (floor == null || !url.startsWith(floor)) ? null : (String) this.bridge.filterCallbacks.get(floor);
    }


    /**
     * This and the overrides that follow pass straight to delegate, so the wrapped client keeps
     * its behaviour; only the two shouldInterceptRequest methods add filtering.
     */
    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean b) {
        this.delegate.doUpdateVisitedHistory(view, url, b);
    }

    @Override
    public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
        this.delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        this.delegate.onLoadResource(view, url);
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        this.delegate.onPageCommitVisible(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        this.delegate.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        this.delegate.onReceivedClientCertRequest(view, request);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        this.delegate.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public final void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        this.delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        this.delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    public final void onScaleChanged(WebView view, float oldScale, float newScale) {
        this.delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public final void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        this.delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        this.delegate.onUnhandledKeyEvent(view, event);
    }

    /**
     * URL-only overload: a matched request is replayed as a GET carrying just the web view's
     * User-Agent, because no method or headers are available here.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        final String m = this.matchCallback(Uri.parse(url));
        LOG.trace(m, "callback: {}");
        if (m != null) {
            Map<String, String> headerMap = new HashMap<>();
            // The User-Agent is copied only once the bridge has its web view; otherwise OkHttp
            // supplies its default.
            if(this.bridge.webView != null)
                headerMap.put("User-Agent", this.bridge.webView.getSettings().getUserAgentString());

            ExWebResourceRequest okHttpRequest = new ExWebResourceRequest();
            okHttpRequest.forMainFrame = true;
            okHttpRequest.uri = Uri.parse(url);
            okHttpRequest.method = "GET";
            okHttpRequest.requestHeaders = headerMap;
            return buildFilteredResponse(okHttpRequest, m);
        }
        return this.delegate.shouldInterceptRequest(view, url);
    }

    @Override
    public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return this.delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return this.delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        this.delegate.onReceivedError(view, request, error);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return this.delegate.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Main-frame requests always go to delegate. Other requests, iframe documents included, are
     * replayed with their own method and headers when their URL matches a registered prefix, and
     * otherwise also go to delegate.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String method = request.getMethod();
        final Boolean isForMainFrame = request.isForMainFrame();
        LOG.debug("shouldInterceptRequest: {}, {}", method, isForMainFrame);

        WebResourceResponse webResourceResponse = null;

        if(request.isForMainFrame()) {
            //主站的filter交給delegate處理（只處理iframe內）
            webResourceResponse = this.delegate.shouldInterceptRequest(view, request);
        } else {
            final String m = this.matchCallback(request.getUrl());
            LOG.trace(m, "callback: {}");

            if (m != null) {
                ExWebResourceRequest okHttpRequest = new ExWebResourceRequest();
                okHttpRequest.forMainFrame = true;
                okHttpRequest.uri = request.getUrl();
                okHttpRequest.forMainFrame = request.isForMainFrame();
                // isRedirect exists only from API 24, so on older devices the redirect field keeps
                // its default.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    okHttpRequest.redirect = request.isRedirect();
                }
                request.hasGesture();
                okHttpRequest.method = request.getMethod();
                okHttpRequest.requestHeaders = request.getRequestHeaders();

                return buildFilteredResponse(okHttpRequest, m);
            }
            return this.delegate.shouldInterceptRequest(view, request);
        }

        return webResourceResponse;
    }
}
