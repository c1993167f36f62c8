/*
 * Exercises signer selection and signing against real certificates. Each test makes two users,
 * alice<n> and bob<n>, whose keys come from MakeCSR, whose certificates CertStoreTest.issue signs,
 * and which ImportCert stores under PIN 1234. Signing jobs need a prior selectSignerEx.
 * selectAlice makes that selection and returns the X.509 certificate, so signatures can be checked
 * with Bouncy Castle CMS and java.security.Signature. The chooser and PIN dialogs appear
 * asynchronously, so awaitDialog polls the main looper until one of the wanted class is showing.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;

import app.dialog.ChoiceDialog;
import app.signer.SignService;
import codec.CharTable;
import model.CertEntry;

/** Issue 12: two certificates of the test CA in the store; select a signer, get a cert, sign. */
@RunWith(RobolectricTestRunner.class)
public class SignerTest {
    /** The app's store outlives a test in the sandbox: each test signs up its own two users. */
    static int runs;
    /**
     * The names carry the runs counter, so each test's users differ from those an earlier test
     * left in the shared store.
     */
    String alice, bob;
    AppRun run;
    SignService service;


    JSONObject ok(String function) throws Exception {
        Object[] r = run.reply(function);
        assertEquals("0", r[0]);
        return (JSONObject) r[1];
    }

    /** MakeCSR for user (PIN 1234), the test CA issues its certificate, ImportCert stores it. */
    void store(String user) throws Exception {
        String comNo = run.activity.getString(R.string.web_com_no);
        // The JSON sets the CSR's CN to the user name, which the S_CN= filters later match on.
        service.MakeCSR("cbCsr", 1024, user, comNo, "1234", 1, "{\"csrCn\":\"" + user + "\"}");
        String csr = ok("cbCsr").getString("csr");
        service.ImportCert("cbImport", comNo, user, CertStoreTest.issue(csr), "1234");
        ok("cbImport");
    }

    @Before
    public void setUp() throws Exception {
        run = AppRun.start("http://127.0.0.1:8080/sign");
        run.activity.webView.loadUrl("http://127.0.0.1:8080/sign");
        service = run.signService();
        // runs is static, so it keeps counting across tests: the first test stores alice1 and
        // bob1, the next alice2 and bob2.
        runs++;
        store(alice = "alice" + runs);
        store(bob = "bob" + runs);
    }

    /** Selects alice's certificate (PIN 1234); returns it. */
    X509Certificate selectAlice() throws Exception {
        // A PIN is given, so no PIN dialog appears; flag 0 of android Base64 below is the default
        // decoding.
        service.selectSignerEx("cbSel", "S_CN=" + alice, "", 0, 0, "1234");
        byte[] der = Base64.decode(ok("cbSel").getString("certb64"), 0);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** One fits: returned without asking; both fit: the chooser's pick; a wrong PIN: refused and counted. */
    @Test
    public void selectSignerEx() throws Exception {
        service.selectSignerEx("cbOne", "S_CN=" + alice, "", 0, 0, "1234");
        JSONObject one = ok("cbOne");
        assertEquals(alice, one.getString("cn"));
        // nta must sort after ntb when compared as strings.
        assertTrue(one.getString("nta").compareTo(one.getString("ntb")) > 0);
        assertEquals(alice + "@example.com", one.getString("subjectaltname"));

        // Two filters joined by "//" match both users, so the chooser is shown instead of an
        // answer.
        service.selectSignerEx("cbBoth", "S_CN=" + alice + "//S_CN=" + bob, "", 0, 0, "1234");
        ChoiceDialog chooser = awaitDialog(ChoiceDialog.class);
        assertEquals(2, chooser.listView.getAdapter().getCount());
        String picked = ((CertEntry) chooser.listView.getAdapter().getItem(1)).cn;
        // The click passes item 1's real view, and the answer's cn must be that entry's cn.
        chooser.listView.performItemClick(chooser.listView.getAdapter().getView(1, null, chooser.listView), 1, 1);
        assertEquals(picked, ok("cbBoth").getString("cn"));

        // A wrong PIN is refused with 5071 and raises the stored entry's errTry to 1.
        service.selectSignerEx("cbWrong", "S_CN=" + bob, "", 0, 0, "9999");
        assertEquals("5071", run.reply("cbWrong")[0]);
        // Bob's stored entry is looked up with the same filter so its error counter can be read.
        long id = service.certManager.certStore.getCertInfosByFilter(new java.util.ArrayList<>(java.util.Collections.singletonList(new app.cert.filter.CertFilter("S_CN=" + bob))), true, null, false).get(0).id;
        assertEquals(1, service.certManager.certStore.getCert(id, false).errTry);
    }

    <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        // Up to 1000 tries, 10 ms apart plus idling, before failing with the dialog's class name.
        for (int i = 0; i < 1000; i++) {
            AppRun.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** No PIN given: the PIN dialog asks for it, with the certificate's name as its message. */
    @Test
    public void selectSignerExAsksForThePin() throws Exception {
        // An empty PIN makes the service ask through a dialog before answering.
        service.selectSignerEx("cbAsk", "S_CN=" + alice, "", 0, 0, "");
        AlertDialog pin = awaitDialog(AlertDialog.class);
        TextView message = pin.findViewById(android.R.id.message);
        assertEquals(alice, message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        ((EditText) pin.findViewById(R.id.sign_pin_input)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(alice, ok("cbAsk").getString("cn"));
    }

    /** getCert: the certificate's details and state, without a PIN. */
    @Test
    public void getCert() throws Exception {
        service.getCert("cbGet", "S_CN=" + bob, "", 0, 0);
        JSONObject cert = ok("cbGet");
        assertEquals(bob, cert.getString("cn"));
        assertTrue(cert.has("state"));
    }

    /** PKCS#7 attached (SHA-256) and detached (SHA-1), and a batch: each verifies against the cert and message. */
    @Test
    public void signPkcs7() throws Exception {
        X509Certificate cert = selectAlice();
        byte[] msg = "付款 100 元".getBytes(StandardCharsets.UTF_8);
        service.SignPkcs7("cbP7", 0x2000, "付款 100 元");
        CMSSignedData attached = new CMSSignedData(Base64.decode(ok("cbP7").getString("signature"), 0));
        assertTrue(verifies(attached, cert));
        assertEquals("付款 100 元", new String((byte[]) attached.getSignedContent().getContent(), StandardCharsets.UTF_8));

        service.SignPkcs7("cbP7d", 0x400, "付款 100 元");
        // A detached signature holds no content, so the message is supplied through
        // CMSProcessableByteArray for verification.
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(msg), Base64.decode(ok("cbP7d").getString("signature"), 0));
        assertTrue(verifies(detached, cert));

        // Batch items are Base64 (flag 2 omits line wraps) joined by '#'; signatures come back
        // '#'-joined in the same order.
        String batch = Base64.encodeToString("a".getBytes(), 2) + "#" + Base64.encodeToString("b".getBytes(), 2);
        // With both flags set, the signatures are expected to be detached and verify only with
        // each item's bytes supplied.
        service.SignPkcs7Batch("cbP7b", 0x2000 | 0x400, batch);
        String[] sigs = ok("cbP7b").getString("signature").split("#");
        assertEquals(2, sigs.length);
        for (int i = 0; i < 2; i++) {
            byte[] m = (i == 0 ? "a" : "b").getBytes();
            assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(m), Base64.decode(sigs[i], 0)), cert));
        }
    }

    static boolean verifies(CMSSignedData signed, X509Certificate cert) throws Exception {
        // Only the first signer is checked; each signature here has one.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
    }

    static boolean verifies(String algorithm, X509Certificate cert, byte[] data, String b64) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initVerify(cert.getPublicKey());
        s.update(data);
        return s.verify(Base64.decode(b64, 0));
    }

    /** PKCS#1 of a message, of a batch, of a hash and of a batch of hashes: each verifies with the cert's key. */
    @Test
    public void signPkcs1() throws Exception {
        X509Certificate cert = selectAlice();
        // The message is signed as its UTF-8 bytes and verifies as SHA256withRSA.
        service.signPkcs1("cbP1", 0x2000 | 0x100, "付款");
        assertTrue(verifies("SHA256withRSA", cert, "付款".getBytes(StandardCharsets.UTF_8), ok("cbP1").getString("signature")));

        byte[] a = {1, 2, 3}, b = {4, 5};
        service.signPkcs1Batch("cbP1b", 0x2000 | 0x100, Base64.encodeToString(a, 2) + "#" + Base64.encodeToString(b, 2));
        String[] sigs = ok("cbP1b").getString("signature").split("#");
        assertEquals(2, sigs.length);
        // Batch items are signed as the hex text of their decoded bytes, not as the raw bytes.
        assertTrue(verifies("SHA256withRSA", cert, CharTable.toHex(a).getBytes(), sigs[0]));
        assertTrue(verifies("SHA256withRSA", cert, CharTable.toHex(b).getBytes(), sigs[1]));

        byte[] h1 = MessageDigest.getInstance("SHA-256").digest(a), h2 = MessageDigest.getInstance("SHA-256").digest(b);
        // The hash is passed as hex, and the result verifies against the original data, because
        // SHA256withRSA hashes that data to the same digest.
        service.signPkcs1FromHash("cbH", CharTable.toHex(h1));
        assertTrue(verifies("SHA256withRSA", cert, a, ok("cbH").getString("signature")));
        // The hash batch takes Base64 items, unlike the single hex hash above.
        service.signPkcs1FromHashBatch("cbHb", Base64.encodeToString(h1, 2) + "#" + Base64.encodeToString(h2, 2));
        sigs = ok("cbHb").getString("signature").split("#");
        assertEquals(2, sigs.length);
        assertTrue(verifies("SHA256withRSA", cert, a, sigs[0]));
        assertTrue(verifies("SHA256withRSA", cert, b, sigs[1]));
        // sigs[0] must not verify b, so an answer with its signatures swapped would fail.
        assertFalse(verifies("SHA256withRSA", cert, b, sigs[0]));
    }
}
