/*
 * Robolectric tests that call SignService's certificate methods directly, as the page would
 * through the WebView interface, and read each callback's result code and JSON through
 * AppRun.reply. setUp installs a key store provider for the test JVM, starts the app on the cert
 * page and reads the web company number from resources. issue signs the app's CSRs with a lazily
 * created RSA key, so a test can go from MakeCSR to ImportCert. The static CA key and serial
 * counter outlive each test, so every issued certificate gets its own serial.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import app.signer.SignService;

/** Issue 11: the certificate store and its software keys, driven as the page would. */
@RunWith(RobolectricTestRunner.class)
public class CertStoreTest {
    static KeyPair ca;
    /** Serials with hex letters in them, as CAs give. */
    static final AtomicLong serial = new AtomicLong(0x1A2B3C00L);
    AppRun run;
    SignService service;
    String comNo;

    /**
     * A test CA issues a certificate to the CSR (base64 PKCS#10): its subject and key, a year
     * long, for signing, with an email as alternative name; returns the certificate as base64 DER.
     */
    public static synchronized String issue(String csrB64) throws Exception {
        // The 2048-bit CA key is made once and reused, and synchronized keeps two callers from
        // creating two keys.
        if (ca == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            ca = g.generateKeyPair();
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrB64, 0));
        long now = System.currentTimeMillis();
        // Valid from one day before now, so a small clock difference can't make it not yet valid,
        // until 365 days ahead.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA,O=Test,C=TW"),
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 86400000L), new Date(now + 86400000L * 365),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        // A critical keyUsage limited to digitalSignature and nonRepudiation.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // an email of the subject's CN as its alternative name
        String cn = csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, cn + "@example.com")));
        // NO_WRAP keeps the base64 on one line, so it can be passed as a single string argument.
        return Base64.encodeToString(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded(), Base64.NO_WRAP);
    }


    String code(String function) throws Exception {
        // Returns only the result code, for calls that are expected to fail.
        return (String) run.reply(function)[0];
    }

    JSONObject ok(String function) throws Exception {
        Object[] r = run.reply(function);
        // Fails the test unless the code is 0, then returns the JSON result, which is null when
        // the reply carried no JSON.
        assertEquals("0", r[0]);
        return (JSONObject) r[1];
    }

    /** The page of the app's web company, on a freshly started app. */
    @Before
    public void setUp() throws Exception {
        // Installed before the app starts, so key generation in the app finds a keystore provider
        // under Robolectric.
        keystore.stub.AndroidKeyStoreProvider.install();
        run = AppRun.start("http://127.0.0.1:8080/cert");
        run.activity.webView.loadUrl("http://127.0.0.1:8080/cert");
        service = run.signService();
        // The number comes from the app's own resources, so requests use the app's web company; C2
        // in the other tests is a different company.
        comNo = run.activity.getString(R.string.web_com_no);
    }

    /** MakeCSR → key kept → ImportCert → CheckCert → ChangePIN → DeleteCert. */
    @Test
    public void csrCertCheckChangePinDelete() throws Exception {
        service.CheckCert("cbNone", comNo, "alice");
        // Before any CSR, the user has nothing and the check answers 5010.
        assertEquals("5010", code("cbNone"));

        // A 2048-bit key with PIN 1234; the options JSON sets the CSR's CN.
        service.MakeCSR("cbCsr", 2048, "alice", comNo, "1234", 1, "{\"csrCn\":\"alice\"}");
        String csrB64 = ok("cbCsr").getString("csr");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrB64, 0));
        assertEquals("CN=alice", csr.getSubject().toString());
        RSAPublicKey pub = (RSAPublicKey) new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csr)
                .setProvider(new BouncyCastleProvider()).getPublicKey();
        // Checks that the requested size reached the generated key: the modulus has exactly 2048
        // bits.
        assertEquals(2048, pub.getModulus().bitLength());
        service.CheckCert("cbKey", comNo, "alice");
        // With a key but no certificate, the check answers 5101 instead of 5010.
        assertEquals("5101", code("cbKey"));

        // The certificate issued for that CSR, imported with the same PIN.
        service.ImportCert("cbImport", comNo, "alice", issue(csrB64), "1234");
        assertEquals("0", code("cbImport"));
        service.CheckCert("cbCert", comNo, "alice");
        JSONObject cert = ok("cbCert");
        assertEquals("CN=alice", cert.getString("subdn"));

        String issuer = cert.getString("issdn");
        String sn = cert.getString("sn");
        // the key is bound to the device: its PIN changes only on a device with a screen lock
        service.ChangePIN("cbNoLock", comNo, "1234", "5678", issuer, sn);
        assertEquals("3108", code("cbNoLock"));
        // The shadow now reports a secure screen lock, so the PIN changes below can go ahead.
        shadowOf(run.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        service.ChangePIN("cbWrong", comNo, "9999", "5678", issuer, sn);
        assertEquals("5071", code("cbWrong"));
        service.CheckCert("cbTry", comNo, "alice");
        // The wrong old PIN above counted one failed try, which CheckCert reports as errTry 1.
        assertEquals("1", ok("cbTry").getString("errTry"));
        service.ChangePIN("cbPin", comNo, "1234", "5678", issuer, sn);
        assertEquals("0", code("cbPin"));
        service.ChangePIN("cbOld", comNo, "1234", "0000", issuer, sn);
        // After the change to 5678, the old PIN 1234 is refused with 5071.
        assertEquals("5071", code("cbOld"));

        service.DeleteCert("cbDel", comNo, "alice");
        assertEquals("0", code("cbDel"));
        service.DeleteCert("cbDel2", comNo, "alice");
        // A second delete finds nothing and answers 5010, as CheckCert does afterwards.
        assertEquals("5010", code("cbDel2"));
        service.CheckCert("cbGone", comNo, "alice");
        assertEquals("5010", code("cbGone"));
    }

    /** Wrong PINs count up to the options' errLimit; with isEraseKey the key is then erased. */
    @Test
    public void wrongPinsUpToTheLimitEraseTheKey() throws Exception {
        shadowOf(run.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // errLimit 2 with isEraseKey true, so the second wrong PIN reaches the limit.
        service.MakeCSR("cbCsr", 2048, "bob", comNo, "1234", 1, "{\"csrCn\":\"bob\",\"errLimit\":2,\"isEraseKey\":true}");
        service.ImportCert("cbImport", comNo, "bob", issue(ok("cbCsr").getString("csr")), "1234");
        assertEquals("0", code("cbImport"));
        service.CheckCert("cbCert", comNo, "bob");
        JSONObject cert = ok("cbCert");
        // The limit comes back as the string 2.
        assertEquals("2", cert.getString("errLimit"));
        String issuer = cert.getString("issdn");
        String sn = cert.getString("sn");
        service.ChangePIN("cbWrong1", comNo, "0000", "5678", issuer, sn);
        assertEquals("5071", code("cbWrong1"));
        service.ChangePIN("cbWrong2", comNo, "0000", "5678", issuer, sn);
        // At the limit the answer changes from 5071 to 5074 and the key is erased. The right PIN
        // in the next call therefore also gets 5074, and the later check finds no key (5010).
        assertEquals("5074", code("cbWrong2"));
        service.ChangePIN("cbRight", comNo, "1234", "5678", issuer, sn);
        assertEquals("5074", code("cbRight"));
        service.CheckCert("cbGone", comNo, "bob");
        assertEquals("5010", code("cbGone"));
    }

    /** Bad key sizes and missing PINs are refused; other web companies' certs are out of reach. */
    @Test
    public void refusesBadRequests() throws Exception {
        service.MakeCSR("cbBits", 1500, "carol", comNo, "1234", 1, "");
        // A key size of 1500 is refused with 5301.
        assertEquals("5301", code("cbBits"));
        service.MakeCSR("cbNoPin", 2048, "carol", comNo, "", 1, "");
        // An empty PIN gets 5071, the same code as a wrong PIN.
        assertEquals("5071", code("cbNoPin"));
        service.CheckCert("cbOther", "C2", "carol");
        // Another company number gets 2001 for CheckCert, DeleteCert and ChangePIN alike.
        assertEquals("2001", code("cbOther"));
        service.DeleteCert("cbOtherDel", "C2", "carol");
        assertEquals("2001", code("cbOtherDel"));
        service.ChangePIN("cbOtherPin", "C2", "1234", "5678", "CN=Test CA", "01");
        assertEquals("2001", code("cbOtherPin"));
    }

    /**
     * ImportCert refuses a certificate of another key, a wrong password, what is no certificate, a
     * user with no CSR and another web company; the key then still takes its own certificate.
     */
    @Test
    public void importRefusals() throws Exception {
        // 1024-bit keys are accepted here; two users each get a CSR and an issued certificate.
        service.MakeCSR("cbDave", 1024, "dave", comNo, "1234", 1, "{\"csrCn\":\"dave\"}");
        String dave = issue(ok("cbDave").getString("csr"));
        service.MakeCSR("cbErin", 1024, "erin", comNo, "1234", 1, "{\"csrCn\":\"erin\"}");
        String erin = issue(ok("cbErin").getString("csr"));

        service.ImportCert("cbOtherKey", comNo, "dave", erin, "1234");
        // A certificate issued for the other user's key is refused with 5060.
        assertEquals("5060", code("cbOtherKey"));
        service.ImportCert("cbWrongPin", comNo, "dave", dave, "9999");
        assertEquals("5071", code("cbWrongPin"));
        service.ImportCert("cbNoCert", comNo, "dave", "bm90IGEgY2VydA==", "1234");
        // Base64 bytes that are not a DER certificate get 5040.
        assertEquals("5040", code("cbNoCert"));
        service.ImportCert("cbNoKey", comNo, "frank", dave, "1234");
        // A user who never made a CSR gets 5103.
        assertEquals("5103", code("cbNoKey"));
        service.ImportCert("cbOtherCom", "C2", "dave", dave, "1234");
        assertEquals("2001", code("cbOtherCom"));

        // None of the refusals changed the pending key, so its own certificate still imports.
        service.ImportCert("cbDaveCert", comNo, "dave", dave, "1234");
        assertEquals("0", code("cbDaveCert"));
        service.CheckCert("cbCheck", comNo, "dave");
        assertEquals("CN=dave", ok("cbCheck").getString("subdn"));
    }
}
