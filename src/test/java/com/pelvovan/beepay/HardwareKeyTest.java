/*
 * Runs the signer service through a key kept in the key store whose uses each wait for a biometric
 * prompt. The Prompt shadow stands in for the platform prompt: it stores the callback, executor
 * and crypto object of each authenticate call, and answer waits for that call, then replies as
 * success or as an error on the app's executor. The one test goes in a fixed order: make a CSR,
 * import its certificate, check and select it, sign as PKCS#7 and PKCS#1, refuse a cancelled
 * prompt, save and load a biometric item, delete the certificate. Every step that needs the key is
 * followed by exactly one Prompt.answer call before its reply is read.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;

import app.signer.SignService;

/** Issue 13: a key in the key store, used after the biometric prompt, which the test answers as the user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareKeyTest.Prompt.class)
public class HardwareKeyTest {
    /** The platform's prompt: keeps what the app asks to authenticate until the test answers. */
    @Implements(BiometricPrompt.class)
    public static class Prompt {
        /**
         * Static, because the shadow instance the app calls and the static answer method must
         * share them; only one prompt is kept at a time.
         */
        static BiometricPrompt.CryptoObject crypto;
        static BiometricPrompt.AuthenticationCallback callback;
        static Executor executor;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            // Nothing is shown; the call is only recorded for answer to reply to.
            Prompt.crypto = crypto;
            Prompt.executor = executor;
            Prompt.callback = callback;
        }

        @Implementation
        protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            // The overload without a crypto object records null in its place.
            authenticate(null, cancel, executor, callback);
        }

        /** Runs the looper until the app's prompt is up, then answers: success (null) or the error code. */
        static void answer(Integer error) throws InterruptedException {
            // Up to 500 rounds of idling and a 10 ms sleep, so the app's work on the looper can
            // reach authenticate.
            for (int i = 0; i < 500 && callback == null; i++) {
                AppRun.idle();
                Thread.sleep(10);
            }
            assertNotNull("no prompt", callback);
            BiometricPrompt.AuthenticationCallback cb = callback;
            // Cleared before replying, so the next answer waits for a new prompt rather than
            // reusing this one.
            callback = null;
            if (error != null) {
                // Replies go through the executor the app supplied, as the platform delivers them.
                executor.execute(() -> cb.onAuthenticationError(error, "canceled"));
            } else {
                // The result is built by reflection around the stored crypto object, so the app
                // gets back the object it asked to unlock; the int argument is passed as 2.
                BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, 2));
                executor.execute(() -> cb.onAuthenticationSucceeded(result));
            }
        }
    }

    AppRun run;
    SignService service;


    @Before
    public void setUp() {
        run = AppRun.start("http://127.0.0.1:8080/sign");
        // The sign page is loaded explicitly after start, in addition to the URL AppRun.start was
        // given.
        run.activity.webView.loadUrl("http://127.0.0.1:8080/sign");
        service = run.signService();
        // The device is made secure and biometrics available after start, before any service call
        // that needs them.
        shadowOf(run.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(run.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /**
     * MakeCSR with a key in the key store (prompt, CSR), its certificate stored by ImportCert, found
     * and selected; PKCS#7 and PKCS#1 after the prompt verify, a cancelled prompt is refused; a
     * biometric item comes back after it; DeleteCert removes the certificate.
     */
    @Test
    public void hardwareKeyAfterPrompt() throws Exception {
        String comNo = run.activity.getString(R.string.web_com_no);
        // The options ask for a key-store key that needs biometrics, labelled hwkey1; creating it
        // waits for the prompt, answered with success on the next line.
        service.MakeCSR("cbHw", 256, "hw1", comNo, "", 1, "{\"isHardware\":true,\"isBio\":true,\"keyLabel\":\"hwkey1\",\"csrCn\":\"hw1\"}");
        Prompt.answer(null);
        Object[] r = run.reply("cbHw");
        assertEquals("0", r[0]);
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(((JSONObject) r[1]).getString("csr"), 0));
        // The CSR must be signed by the key whose public part it carries.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // The CSR is re-encoded with flag 2 (Base64.NO_WRAP) for CertStoreTest.issue, whose
        // returned certificate is imported under the same company number and name.
        String certB64 = CertStoreTest.issue(Base64.encodeToString(csr.getEncoded(), 2));
        service.ImportCert("cbImport", comNo, "hw1", certB64, null);
        assertEquals("0", run.reply("cbImport")[0]);
        service.CheckCert("cbCheck", comNo, "hw1");
        assertEquals("0", run.reply("cbCheck")[0]);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certB64, 0)));

        service.selectSignerEx("cbSel", "S_CN=" + comNo, "", 0, 0, ""); // the key store CSR is made out to the company
        r = run.reply("cbSel");
        assertEquals("0", r[0]);
        JSONObject selected = (JSONObject) r[1];
        // The selected certificate reports istouchid as "1".
        assertEquals("1", selected.getString("istouchid"));

        // Each signature needs its own prompt answer; the reply is checked as a CMS signature
        // against the issued certificate.
        service.SignPkcs7("cbP7", 0x2000, "付款");
        Prompt.answer(null);
        r = run.reply("cbP7");
        assertEquals("0", r[0]);
        assertTrue(SignerTest.verifies(new CMSSignedData(Base64.decode(((JSONObject) r[1]).getString("signature"), 0)), cert));

        // With 0x100 added to the flags the result is checked as a raw SHA256withECDSA signature
        // over the UTF-8 bytes of the text.
        service.signPkcs1("cbP1", 0x2000 | 0x100, "付款");
        Prompt.answer(null);
        r = run.reply("cbP1");
        assertEquals("0", r[0]);
        assertTrue(SignerTest.verifies("SHA256withECDSA", cert, "付款".getBytes(StandardCharsets.UTF_8), ((JSONObject) r[1]).getString("signature")));

        service.SignPkcs7("cbP7c", 0x2000, "付款");
        // A user-cancelled prompt makes the signing reply 5070 instead of a signature.
        Prompt.answer(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals("5070", run.reply("cbP7c")[0]); // OPERATION_CANCELED

        String certId = selected.getString("certId");
        // Saving the item under the selected certId needs no prompt; loading it waits for one and
        // returns the same text.
        service.saveBiometricItem("cbSave", certId, "secret item");
        assertEquals("0", run.reply("cbSave")[0]);
        service.loadBiometricItem("cbLoad", certId);
        Prompt.answer(null);
        r = run.reply("cbLoad");
        assertEquals("0", r[0]);
        assertEquals("secret item", ((JSONObject) r[1]).getString("item"));

        // The certificate is deleted by the same company number and name it was imported under.
        service.DeleteCert("cbDel", comNo, "hw1");
        assertEquals("0", run.reply("cbDel")[0]);
    }
}
