/*
 * Checks MainActivity's own jobs: how it starts from the splash intent and tears down, how it
 * gates https pages on a truststore check, how permission answers resume waiting work, and how
 * Back consults the page. The helpers poll with the looper idled (until), answer a permission
 * request the way the system delivers it (answerPermission), find the threads of java.util.Timer
 * (timerThreads), and serve TLS handshakes from a test key so the certificate check has a real
 * host to reach (TlsServer).
 */
package com.pelvovan.beepay;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import app.bridge.FilteringWebViewClient;
import app.bridge.FingerprintBridge;
import app.signer.SignService;
import app.twid.ComponentAdapter;
import callbacks.ResultCallback;
import common.CacheEntry;
import common.PendingDownload;
import helpers.SplashRunnable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * On the app's own host, so it is loaded as a browseUrl.
     */
    static final String PAGE = "http://127.0.0.1:8080/redirect?pageUri=scanBarCode";

    /**
     * Started as the splash hands on: home_url, then the browseUrl (a new intent's on the next
     * resume) when it is on the app's host; the keep-alive job clears the cache; both bridges
     * attached, then detached, and the keep-alive timer's thread ended.
     */
    @Test
    public void startsFromTheSplashIntentWithBothBridges() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The Timer threads are listed before and after start; their difference must be exactly
        // one, the keep-alive timer, which is then checked to end on destroy.
        Set<Thread> before = timerThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(SplashRunnable.EXTRA_BROWSE_URL, PAGE)).create().start();
        MainActivity activity = controller.get();
        Set<Thread> keepAlive = timerThreads();
        keepAlive.removeAll(before);
        assertEquals(1, keepAlive.size());
        ShadowWebView web = shadowOf(activity.webView);
        // Before resume only home_url is loaded; the browseUrl is applied on resume.
        assertEquals(activity.getString(R.string.home_url), web.getLastLoadedUrl());
        controller.resume();
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface(SignService.PRIMARY_INTERFACE));
        assertNotNull(web.getJavascriptInterface(SignService.SECONDARY_INTERFACE));
        assertNotNull(web.getJavascriptInterface(FingerprintBridge.INTERFACE_NAME));
        // The web view's client is a FilteringWebViewClient around pageClient; after destroy
        // pageClient is set back unwrapped.
        assertSame(activity.pageClient, ((FilteringWebViewClient) web.getWebViewClient()).delegate);

        controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra(SplashRunnable.EXTRA_BROWSE_URL, PAGE + "&n=2")).resume();
        assertEquals(PAGE + "&n=2", web.getLastLoadedUrl());
        // a browseUrl on another host is not loaded
        controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra(SplashRunnable.EXTRA_BROWSE_URL, "https://example.com/")).resume();
        assertEquals(PAGE + "&n=2", web.getLastLoadedUrl());
        // Waits for the keep-alive job to clear the web view's cache.
        until(web::wasClearCacheCalled);
        controller.pause().stop().destroy();
        assertNull(web.getJavascriptInterface(SignService.PRIMARY_INTERFACE));
        assertNull(web.getJavascriptInterface(FingerprintBridge.INTERFACE_NAME));
        assertSame(activity.pageClient, web.getWebViewClient());
        // Destroy stops the handler threads of both the bridge's worker and the client's
        // dispatcher.
        assertTrue(activity.webBridge.worker.handlerThread.stopped && activity.beepayClient.dispatcher.handlerThread.stopped);
        Thread timer = keepAlive.iterator().next();
        // Waits up to 5 seconds for the timer thread to end.
        timer.join(5_000);
        assertFalse(timer.isAlive());
    }

    /**
     * An https page waits for the check of its host against the truststore: one the store holds
     * loads and stays checked for five minutes; another brings the trust dialog, and trusting
     * loads it and keeps it trusted.
     */
    @Test
    public void httpsPagesAreCheckedAgainstTheTruststore() throws Exception {
        AppRun run = AppRun.start(PAGE);
        WebViewClient client = run.web.getWebViewClient();
        try (TlsServer trusted = new TlsServer("tls/server-trusted.p12");
             TlsServer untrusted = new TlsServer("tls/server-untrusted.p12")) {
            String good = "https://127.0.0.1:" + trusted.port() + "/pay";
            // True means the activity took over the load: the loading dialog shows while the host
            // is checked, and the page loads only after the check passes.
            assertTrue(client.shouldOverrideUrlLoading(run.activity.webView, good));
            assertTrue(run.activity.loadingDialog.isShowing());
            until(() -> good.equals(run.web.getLastLoadedUrl()));
            assertNull(run.activity.loadingDialog);
            CacheEntry entry = run.activity.certChecker.cache.get("127.0.0.1:" + trusted.port());
            // The cache is keyed by host and port; a passed check is valid for 300 seconds, so
            // between 290 and 300 remain right after it.
            long left = entry.expiresAt - System.currentTimeMillis();
            assertTrue(entry.valid && left > 290_000 && left <= 300_000);
            // Within that time the same URL is no longer held back.
            assertFalse(client.shouldOverrideUrlLoading(run.activity.webView, good));

            String bad = "https://127.0.0.1:" + untrusted.port() + "/pay";
            assertTrue(client.shouldOverrideUrlLoading(run.activity.webView, bad));
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(run.activity.getString(R.string.cert_dialog_message), shadowOf(dialog).getMessage().toString());
            // While the trust dialog is up the untrusted page is not loaded; the last one is still
            // the trusted page.
            assertEquals(good, run.web.getLastLoadedUrl());
            // Trusting runs the load on the looper; afterwards the host counts as checked, so the
            // same URL is not held back again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle();
            assertEquals(bad, run.web.getLastLoadedUrl());
            assertFalse(client.shouldOverrideUrlLoading(run.activity.webView, bad));
        }
    }

    /** A granted storage permission (1337) restarts the waiting download; READ_PHONE_STATE's answer (1338) goes to permissionCallback. */
    @Test
    public void permissionResultsResumeWhatWaitedForThem() {
        MainActivity activity = AppRun.start(PAGE).activity;
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denied storage answer starts nothing, a granted one starts the waiting download once
        // and clears pendingDownload.
        activity.pendingDownload = new PendingDownload("http://127.0.0.1:8080/bill.pdf", "UA", null, "application/pdf", 10);
        activity.onRequestPermissionsResult(1337, storage, new int[]{PERMISSION_DENIED});
        assertEquals(0, downloads.getRequestCount());
        activity.onRequestPermissionsResult(1337, storage, new int[]{PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        assertNull(activity.pendingDownload);

        ResultCallback denied = new ResultCallback(4);
        // onRequestResult makes the activity request READ_PHONE_STATE with code 1338; its answer
        // is written into the ResultCallback's value.
        new ComponentAdapter(1, activity.webBridge).onRequestResult(null, denied);
        answerPermission(activity, 1338, Manifest.permission.READ_PHONE_STATE, PERMISSION_DENIED);
        assertEquals(Boolean.FALSE, denied.value);
        ResultCallback granted = new ResultCallback(4);
        new ComponentAdapter(1, activity.webBridge).onRequestResult(null, granted);
        // For the granted case the permission is also recorded in the activity's shadow before the
        // answer arrives.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answerPermission(activity, 1338, Manifest.permission.READ_PHONE_STATE, PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, granted.value);
        // permissionCallback is cleared once the answer is delivered.
        assertNull(activity.permissionCallback);
    }

    /** Back asks the page appClickPrePage(): "true" leaves it to the page, another answer goes back in the web view. */
    @Test
    public void backAsksThePageFirst() {
        AppRun run = AppRun.start(PAGE);
        // With history to go back to, Back asks the page through appClickPrePage instead of
        // leaving.
        run.web.setCanGoBack(true);
        run.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:appClickPrePage()", run.web.getLastEvaluatedJavascript());
        ValueCallback<String> answer = run.web.getLastEvaluatedJavascriptCallback();
        // The page's answer "true" keeps the web view where it is; any other value, here "null",
        // makes it go back once.
        answer.onReceiveValue("true");
        assertEquals(0, run.web.getGoBackInvocations());
        answer.onReceiveValue("null");
        assertEquals(1, run.web.getGoBackInvocations());
    }

    /** Answers the activity's pending permission request as the system does. */
    static void answerPermission(MainActivity activity, int requestCode, String permission, int result) {
        // The permission request shows up as a started activity for result; its request code must
        // match, and the answer carries the names and results extras the system sends.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** The live threads of java.util.Timer instances. */
    static Set<Thread> timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number, which is how they are
        // told apart from other live threads.
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, idling the looper each round, and fails with "timed out" after 10
        // seconds.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRun.idle();
        }
    }

    /** A TLS server on 127.0.0.1 with the key and chain of a test .p12 (password "changeit"): it only does handshakes. */
    static final class TlsServer implements AutoCloseable {
        /**
         * Server socket for the handshakes; close ends the accept thread.
         */
        final SSLServerSocket socket;

        TlsServer(String p12) throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = MainActivityTest.class.getClassLoader().getResourceAsStream(p12)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // Port 0 takes any free port, read back by port(); the backlog is 4 and only the
            // loopback address is bound.
            this.socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(() -> {
                // Accepts until closed; closing makes accept throw, which is caught, and the loop
                // then ends.
                while (!this.socket.isClosed()) {
                    try (SSLSocket peer = (SSLSocket) this.socket.accept()) {
                        // A 5 second timeout keeps a stalled client from blocking the next accept.
                        peer.setSoTimeout(5_000);
                        peer.startHandshake();
                    } catch (Exception e) {
                        // a refused handshake or the close
                    }
                }
            });
            // A daemon thread never keeps the test JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return this.socket.getLocalPort();
        }

        @Override
        public void close() throws Exception {
            this.socket.close();
        }
    }
}
