/*
 * Drives the fingerprint bridge that the started app attached, calling its methods as the page
 * would and reading back the JavaScript each call evaluates in the web view. The setup makes the
 * platform look ready before the app starts: a secure keyguard, sensor hardware and one enrolled
 * fingerprint. Each test calls a bridge method with a callback name, waits for the script that
 * calls that name, and parses the JSON argument it carries. The signing tests also drive the
 * fingerprint dialog and the sensor's shadow, so the order matters: save a login key first, wait
 * for the dialog, then answer the sensor.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import app.bridge.FingerprintBridge;

/** The fingerprint bridge's jobs, called on the bridge MainActivity attached, as the page would. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintBridgeTest {
    /**
     * The started app; its awaitScript hands back the scripts the bridge evaluates.
     */
    private AppRun run;
    private FingerprintBridge bridge;
    /**
     * Shadow of the platform FingerprintManager, used to change enrollment, report a successful
     * touch and reach the pending authentication callback.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        // Keyguard and sensor state are set before AppRun.start, so the app finds them already in
        // place when it starts.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        this.sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        this.sensor.setIsHardwareDetected(true);
        this.sensor.setDefaultFingerprints(1);
        this.run = AppRun.start("http://127.0.0.1:8080/");
        this.bridge = this.run.fingerprintBridge();
    }

    /** The JSON that the script hands to the function: its last argument. */
    private static JSONObject json(String script) throws Exception {
        // Cuts from the first '{' to the last '}', inclusive, so
        // "cb('0','OK','',JSON.stringify({\"a\":1}))" yields {"a":1}; a script with no brace makes
        // substring throw, and a brace in an earlier argument would be cut in too.
        return new JSONObject(script.substring(script.indexOf("{"), script.lastIndexOf("}") + 1));
    }

    private String call(String function) {
        // The '(' is appended so that what is awaited is a call of the given function name, the
        // form the version test checks with its prefix.
        return this.run.awaitScript(function + "(");
    }

    @Test
    public void checkTouchIdFollowsTheKeyguardAndTheSensor() throws Exception {
        // With the keyguard secure and one fingerprint enrolled the answer is on; dropping the
        // enrollment alone turns it off.
        this.bridge.checkTouchID("cbTouch");
        assertTrue(json(call("cbTouch")).getBoolean("switch"));

        this.sensor.setHasEnrolledFingerprints(false);
        this.bridge.checkTouchID("cbTouch");
        assertFalse(json(call("cbTouch")).getBoolean("switch"));
    }

    @Test
    public void fingerLoginIsSavedReadAndReset() throws Exception {
        this.bridge.setFingerLogin("user01", "not-a-number", "cbSet");
        JSONObject set = json(call("cbSet"));
        assertTrue(set.getBoolean("switch"));
        assertEquals("user01", set.getString("loginId"));
        // a bad key length falls back to 2048
        assertEquals(2048, new BigInteger(set.getString("publicModulus"), 16).bitLength());

        this.bridge.readFingerLoginInfo("cbRead");
        JSONObject read = json(call("cbRead"));
        // Comparing the whole JSON text means the read answer must carry the same fields, values
        // and order as the one setFingerLogin gave.
        assertEquals(set.toString(), read.toString());

        // logout: the login id is cleared, so the saved info reads as off
        this.bridge.resetFingerLogin("cbReset");
        assertTrue(json(call("cbReset")).getBoolean("switch"));
        this.bridge.readFingerLoginInfo("cbRead");
        assertEquals("{\"switch\":false}", json(call("cbRead")).toString());

        // a key the key store can't make answers off
        this.bridge.setFingerLogin("user01", "100", "cbSet");
        assertEquals("{\"switch\":false}", json(call("cbSet")).toString());
    }

    @Test
    public void fingerSignVerifiesWithTheSavedKey() throws Exception {
        this.bridge.setFingerLogin("user01", "1024", "cbSet");
        JSONObject set = json(call("cbSet"));

        // The message holds non-ASCII text, so the signature check below only passes if the bridge
        // signs its UTF-8 bytes.
        this.bridge.generateFingerSign("交易 123", "cbSign");
        // The dialog must be up before the sensor is told to succeed, or there is no
        // authentication pending for it to answer.
        Dialog dialog = awaitDialog();
        this.sensor.authenticationSucceeds();
        String script = call("cbSign");
        // Code '0' marks success; the dialog is also closed once the result is sent.
        assertTrue(script, script.contains("'0'"));
        assertFalse(dialog.isShowing());

        // Rebuilds the public key from the hex modulus and exponent that setFingerLogin returned,
        // to check the signature against the saved key.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(set.getString("publicModulus"), 16), new BigInteger(set.getString("publicExponent"), 16)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update("交易 123".getBytes(StandardCharsets.UTF_8));
        // The signature comes as Base64 without line breaks and must verify as SHA256withRSA over
        // the message's UTF-8 bytes.
        assertTrue(verifier.verify(Base64.decode(json(script).getString("signature"), Base64.NO_WRAP)));
    }

    @Test
    public void fingerSignCancelledOrLockedOut() throws Exception {
        this.bridge.setFingerLogin("user01", "1024", "cbSet");
        call("cbSet");

        // the user cancels the dialog
        this.bridge.generateFingerSign("abc", "cbSign");
        // Cancelling through the dialog's own button is answered with code 3005.
        awaitDialog().findViewById(R.id.fingerprint_cancel).performClick();
        assertTrue(call("cbSign").contains("'3005'"));

        // the sensor locks out after too many tries
        this.bridge.generateFingerSign("abc", "cbSign");
        Dialog dialog = awaitDialog();
        // The shadow offers no way to report an error, so its stored callback is read by
        // reflection and given the lockout error directly; the bridge answers 3003 and closes the
        // dialog.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getField(this.sensor, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
        assertTrue(call("cbSign").contains("'3003'"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionAndAnEmptyCallbackName() throws Exception {
        // The empty callback name is called first and must neither throw nor hold up the next
        // call, whose script is the one awaited.
        this.bridge.getVersion("");
        this.bridge.getVersion("cbVersion");
        String script = call("cbVersion");
        assertEquals("1.1.2", json(script).getString("version"));
        // The version answer starts with the function name, code '0' and 'OK'.
        assertTrue(script, script.startsWith("cbVersion('0','OK'"));
    }

    /**
     * Polls for up to 10 seconds, idling the looper between tries, and takes the latest dialog
     * only when it is showing and is the bridge's authHelper, so an earlier dialog is never
     * mistaken for it; otherwise it fails with an AssertionError.
     */
    private Dialog awaitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            AppRun.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && this.bridge.authHelper == dialog) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no fingerprint dialog");
    }
}
