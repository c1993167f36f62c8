/*
 * Checks the WebView's request filter against a local HttpServer whose paths serve fixed bodies,
 * with the app started at that server. Each test arms the filter through the fingerprint bridge's
 * setFilterCallback (a URL prefix, the page's callback and a result callback). It then calls the
 * client's shouldInterceptRequest by hand and checks both the returned WebResourceResponse and the
 * script sent to the page. serve counts every hit and records each path's Cookie and User-Agent
 * headers, so a test can tell whether the client really fetched. The server binds to a free port,
 * so base is only known after start.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.json.JSONObject.quote;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import common.PageClient;
import app.bridge.FilteringWebViewClient;
import app.bridge.WebViewCookieJar;

/** The page's request filter: set/reset by the fingerprint bridge, applied by the WebView's client. */
@RunWith(RobolectricTestRunner.class)
public class RequestFilterTest {
    /**
     * An arbitrary binary body served as image/png; it is only compared byte for byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, (byte) 0xff};
    /**
     * Non-ASCII text, so decoding the body with the wrong charset would show up in the page
     * callback.
     */
    static final String PAGE = "<html><body>付款完成</body></html>";

    HttpServer server;
    /**
     * One counter for all paths: it is the number of fetches that reached the server, whichever
     * path they asked for.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Concurrent maps because the server's handler threads write while the test thread reads.
     */
    final Map<String, String> cookies = new ConcurrentHashMap<>();
    final Map<String, String> agents = new ConcurrentHashMap<>();
    String base;
    AppRun run;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/app/page.html", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
        // The charset comes only from the header here; bom.html has no charset but starts with a
        // UTF-16LE byte order mark.
        serve("/app/big5.html", "text/html; charset=Big5", PAGE.getBytes("Big5"));
        serve("/app/bom.html", "text/html", concat(new byte[]{(byte) 0xff, (byte) 0xfe}, PAGE.getBytes(StandardCharsets.UTF_16LE)));
        serve("/app/logo.png", "image/png", PNG);
        serve("/other/page.html", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
        // A null type makes serve send no Content-Type header at all.
        serve("/app/untyped", null, PNG);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        run = AppRun.start(base + "/home");
        client = shadowWebViewClient();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** setFilterCallback, both overloads fetching under the prefix, the delegate for the rest, resetFilterCallback. */
    @Test
    public void filtersSubResourcesUnderThePrefixUntilReset() throws Exception {
        assertTrue(client instanceof FilteringWebViewClient);
        assertTrue(((FilteringWebViewClient) client).delegate instanceof PageClient);
        // the WebView's cookie store as the app's jar holds it (AuthClient's component outlives a test)
        ((WebViewCookieJar) ((FilteringWebViewClient) client).httpClient.cookieJar()).cookieManager.setCookie(base, "sid=abc");
        // The prefix is https while the requests below are http, yet they are still fetched, so
        // the test expects the match to ignore the scheme. "OK" in cbSet's script confirms the
        // filter was set.
        run.fingerprintBridge().setFilterCallback("https://127.0.0.1:" + server.getAddress().getPort() + "/app/", "onFiltered", "cbSet");
        assertTrue(run.awaitScript("cbSet").contains("OK"));

        // A sub-resource (not main frame) under the prefix is fetched by the client itself rather
        // than left to the WebView.
        WebResourceResponse page = client.shouldInterceptRequest(run.activity.webView, request(base + "/app/page.html", false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The header map is expected to carry the exact key "Content-type".
        assertEquals("text/html", page.getResponseHeaders().get("Content-type"));
        assertArrayEquals(PAGE.getBytes(StandardCharsets.UTF_8), read(page.getData()));
        String script = run.awaitScript("onFiltered");
        // The page callback gets the URL, status, MIME type and decoded body, each JSON-quoted, in
        // that order.
        assertEquals("onFiltered(" + quote(base + "/app/page.html") + ",200," + quote("text/html") + "," + quote(PAGE) + ")", script);
        assertEquals("sid=abc", cookies.get("/app/page.html"));

        // The String-URL overload is filtered too: the page plus the logo make two hits.
        WebResourceResponse logo = client.shouldInterceptRequest(run.activity.webView, base + "/app/logo.png");
        assertEquals("image/png", logo.getMimeType());
        assertArrayEquals(PNG, read(logo.getData()));
        assertEquals(2, hits.get());

        // outside the prefix and the main frame: PageClient's answer (none), nothing fetched
        assertNull(client.shouldInterceptRequest(run.activity.webView, request(base + "/other/page.html", false)));
        assertNull(client.shouldInterceptRequest(run.activity.webView, base + "/other/page.html"));
        // A main-frame request is never filtered, even under the prefix.
        assertNull(client.shouldInterceptRequest(run.activity.webView, request(base + "/app/page.html", true)));
        assertEquals(2, hits.get());

        run.fingerprintBridge().resetFilterCallback("cbReset");
        assertTrue(run.awaitScript("cbReset").contains("OK"));
        // After the reset, nothing is intercepted and the hit count stays at 2.
        assertNull(client.shouldInterceptRequest(run.activity.webView, request(base + "/app/logo.png", false)));
        assertEquals(2, hits.get());
    }

    /** The HTML body handed to the page is decoded by the header's charset, else by its BOM. */
    @Test
    public void decodesHtmlByHeaderCharsetElseBom() {
        // A prefix without a trailing slash still covers /app/... paths.
        run.fingerprintBridge().setFilterCallback(base + "/app", "onFiltered", "cbSet");
        run.awaitScript("cbSet");
        for (String name : new String[]{"/app/big5.html", "/app/bom.html"}) {
            client.shouldInterceptRequest(run.activity.webView, request(base + name, false));
            // substring(5) drops "/app/", leaving "big5.html" or "bom.html", so each wait matches
            // the script for that request's URL.
            String script = run.awaitScript(name.substring(5));
            assertTrue(script, script.contains("付款完成"));
        }
    }

    /** The fetch carries the request's headers (the WebView's user agent); a body with no Content-Type is passed on. */
    @Test
    public void fetchCarriesRequestHeadersAndPassesUntypedBodies() throws Exception {
        run.fingerprintBridge().setFilterCallback(base + "/app", "onFiltered", "cbSet");
        run.awaitScript("cbSet");
        client.shouldInterceptRequest(run.activity.webView, base + "/app/page.html");
        // The user agent the server saw must be the WebView's own; request() supplies no headers,
        // so it comes from the client.
        assertEquals(run.activity.webView.getSettings().getUserAgentString(), agents.get("/app/page.html"));

        // With no Content-Type, the body is still passed on with status 200.
        WebResourceResponse untyped = client.shouldInterceptRequest(run.activity.webView, request(base + "/app/untyped", false));
        assertEquals(200, untyped.getStatusCode());
        assertArrayEquals(PNG, read(untyped.getData()));
    }

    /** A server that is down answers 400; a fetch whose wait is interrupted answers 599. */
    @Test
    public void failedFetchAnswers400AndInterruptedOne599() throws Exception {
        int down;
        // Binding to a free port and closing the socket at once leaves a port that is almost
        // surely unbound, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            down = s.getLocalPort();
        }
        run.fingerprintBridge().setFilterCallback("http://127.0.0.1", "onFiltered", "cbSet");
        run.awaitScript("cbSet");
        WebResourceResponse failed = client.shouldInterceptRequest(run.activity.webView,
                request("http://127.0.0.1:" + down + "/app/page.html", false));
        assertEquals(400, failed.getStatusCode());

        // The interrupt flag is set before the call, so the client's wait for the fetch is
        // interrupted.
        Thread.currentThread().interrupt();
        WebResourceResponse interrupted = client.shouldInterceptRequest(run.activity.webView,
                request(base + "/app/page.html", false));
        // Thread.interrupted clears the flag before the assertion, so it does not leak into later
        // code on this thread.
        Thread.interrupted();
        assertEquals(599, interrupted.getStatusCode());
    }

    WebViewClient shadowWebViewClient() {
        // The shadow returns the client the app set on the WebView, which the tests call directly.
        return org.robolectric.Shadows.shadowOf(run.activity.webView).getWebViewClient();
    }

    void serve(String path, String type, byte[] body) {
        // Each request bumps hits and records its headers before answering. The length passed to
        // sendResponseHeaders is the body length, so the response is sent with that fixed length.
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                cookies.put(path, cookie);
            }
            agents.put(path, exchange.getRequestHeaders().getFirst("User-Agent"));
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the response stream after copying it whole.
        try (InputStream stream = in) {
            stream.transferTo(out);
        }
        return out.toByteArray();
    }

    /**
     * A minimal GET request with no headers that is never a redirect or a gesture; only the URL
     * and mainFrame vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
