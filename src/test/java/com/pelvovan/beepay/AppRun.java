/*
 * Test harness around one Robolectric MainActivity. start clears the static singletons a previous
 * test left, builds and sets up the activity with the browse URL extra, and drains the main
 * looper. Tests then fetch the JavaScript interfaces registered on the shadow WebView and call
 * them directly. awaitScript and reply poll the WebView's last evaluated script and parse the
 * app's answer into a result code and an optional JSON object.
 */
package com.pelvovan.beepay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.bridge.FingerprintBridge;
import app.signer.SignService;
import helpers.SplashRunnable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app behind its launch checks, as the tests drive it: MainActivity started with the intent
 * that SplashRunnable kind 1 builds, and the page's part played by calling the JavaScript
 * interfaces that it attached and reading the scripts that the app hands back to the WebView.
 */
public final class AppRun {
    /** The reply script's code and, when there is one, its JSON result. */
    private static final Pattern REPLY = Pattern.compile("'(\\d+)','[^']*','[^']*',(?:JSON\\.stringify\\((.*)\\)|[^)]*)\\)$", Pattern.DOTALL);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ShadowWebView web;
    /** The last script that awaitScript returned: a later call waits for a newer one. */
    private String seen;

    private AppRun(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // The shadow gives access to the registered JavaScript interfaces and to the last script
        // evaluated on the activity's WebView.
        this.web = shadowOf(this.activity.webView);
    }

    /** Starts MainActivity as the splash hands on, with the browseUrl extra, in a new process. */
    public static AppRun start(String browseUrl) {
        newProcess();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(SplashRunnable.EXTRA_BROWSE_URL, browseUrl);
        // setup runs the activity through create, start, resume and visible, so its web view
        // exists before the shadow is taken.
        AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // Runs the work the lifecycle posted to the main looper before the test begins calling
        // interfaces.
        idle();
        return run;
    }

    /**
     * Forgets the process-wide objects that an earlier test's app made (the TWID core and its
     * store, the auth component), as a new process of the app starts without them.
     */
    public static void newProcess() {
        // SignServiceManager.initialize returns early while instance is set. Without this reset, a
        // new activity would reuse the previous test's core and config.
        sign.SignServiceManager.instance = null;
        fido.CoreInitializer.instance = null;
        auth.AuthClient.component = null;
        common.ActivityTracker.instance = null;
        device.keys.CertSigner.twcaComponent = null;
        util.PlatformUtil.twcaHolder = null;
    }

    public SignService signService() {
        return (SignService) this.web.getJavascriptInterface(SignService.PRIMARY_INTERFACE);
    }

    public FingerprintBridge fingerprintBridge() {
        return (FingerprintBridge) this.web.getJavascriptInterface(FingerprintBridge.INTERFACE_NAME);
    }

    public static void idle() {
        // Runs the tasks queued on the main looper so far, including those that worker threads
        // posted; tasks posted later wait for the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the page is handed a script that calls the function (the work
     * runs on worker threads), at most ten seconds; returns that script.
     */
    public String awaitScript(String function) {
        // The deadline uses wall-clock time because the replies come from real worker threads,
        // which idling the looper does not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            String script = this.web.getLastEvaluatedJavascript();
            // Only the most recent script is checked, and the function name may appear anywhere in
            // its text.
            if (script != null && script != this.seen && script.contains(function)) {
                this.seen = script;
                return script;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, which ends in the assertion
                // below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("no script for " + function + ", last: " + this.web.getLastEvaluatedJavascript());
    }

    /** The page's reply to the function: {code, JSON result or null}. */
    public Object[] reply(String function) throws JSONException {
        String script = awaitScript(function);
        Matcher m = REPLY.matcher(script);
        // find is used rather than matches because the pattern is anchored only at the end. Group
        // 1 is the numeric code, and group 2 is the text inside JSON.stringify, which is absent
        // when the reply passes a plain value.
        if (!m.find()) {
            throw new AssertionError("not a reply: " + script);
        }
        return new Object[]{m.group(1), m.group(2) == null ? null : new JSONObject(m.group(2))};
    }
}
