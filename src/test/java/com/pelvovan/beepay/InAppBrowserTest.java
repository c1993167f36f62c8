/*
 * Drives openWebview on the bridge that MainActivity attached and checks how it starts the in-app
 * browser. An https address is started as WebviewActivity for a result; the test builds that
 * activity from the captured intent, closes it through its bar button and hands the result back to
 * MainActivity, which then answers the page's callback. An address of another scheme is answered
 * with an error and starts no activity.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welnotix.twid.auth.webview.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** openWebview from the FingerprintBridge that MainActivity attached. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    /** An https URL opens WebviewActivity on it; closing it (its bar's button) answers the page with success. */
    @Test
    public void opensThePageInWebviewActivityAndAnswersOnClose() {
        AppRun run = AppRun.start("http://127.0.0.1:8080/");
        String page = "https://127.0.0.1:8443/terms";
        run.fingerprintBridge().openWebview(page, "cbOpen");

        ShadowActivity main = shadowOf(run.activity);
        ShadowActivity.IntentForResult started = null;
        // Idles the looper for up to 10 seconds until the start request is recorded.
        for (long end = System.currentTimeMillis() + 10_000; started == null && System.currentTimeMillis() < end; ) {
            AppRun.idle();
            started = main.getNextStartedActivityForResult();
        }
        assertNotNull("WebviewActivity started", started);
        assertEquals(WebviewActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric only records the start, so the browser is built and set up from the captured
        // intent.
        ActivityController<WebviewActivity> browser = Robolectric.buildActivity(WebviewActivity.class, started.intent).setup();
        assertEquals(page, shadowOf(browser.get().webView).getLastLoadedUrl());

        // refresh_btn is the bar's close button here: clicking it finishes the activity with a
        // result code.
        browser.get().findViewById(R.id.refresh_btn).performClick();
        assertTrue(browser.get().isFinishing());
        // The result is passed back to MainActivity by hand, which is what makes the bridge answer
        // cbOpen.
        main.receiveResult(started.intent, shadowOf(browser.get()).getResultCode(), null);
        browser.pause().stop().destroy();
        // The whole script is compared: success code, 'OK', an empty third argument and type
        // success.
        assertEquals("cbOpen('0','OK','',JSON.stringify({\"type\":\"success\"}))", run.awaitScript("cbOpen"));
    }

    /** A scheme other than http/https is refused. */
    @Test
    public void otherSchemesAreInvalid() {
        AppRun run = AppRun.start("http://127.0.0.1:8080/");
        run.fingerprintBridge().openWebview("ftp://127.0.0.1/file", "cbOpen");
        // An ftp address is answered with code 5005, and no activity is started.
        assertTrue(run.awaitScript("cbOpen").startsWith("cbOpen('5005',"));
        assertEquals(null, shadowOf(run.activity).getNextStartedActivityForResult());
    }
}
