package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import app.signer.SignService;
import model.WebRecord;

/** Issue 11: the certificate store and its software keys, driven as the page would. */
@RunWith(RobolectricTestRunner.class)
public class CertStoreTest {
    static final long WEB_SN = 7L;
    static KeyPair ca;
    /** Serials with hex letters in them, as CAs give. */
    static final AtomicLong serial = new AtomicLong(0x1A2B3C00L);
    AppRun run;
    SignService service;

    /**
     * A test CA issues a certificate to the CSR (base64 PKCS#10): its subject and key, a year
     * long, for signing, with an email as alternative name; returns the certificate as base64 DER.
     */
    public static synchronized String issue(String csrB64) throws Exception {
        if (ca == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            ca = g.generateKeyPair();
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrB64, 0));
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA,O=Test,C=TW"),
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 86400000L), new Date(now + 86400000L * 365),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // an email of the subject's CN as its alternative name
        String cn = csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, cn + "@example.com")));
        return Base64.encodeToString(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded(), Base64.NO_WRAP);
    }


    String code(String function) throws Exception {
        return (String) run.reply(function)[0];
    }

    JSONObject ok(String function) throws Exception {
        Object[] r = run.reply(function);
        assertEquals("0", r[0]);
        return (JSONObject) r[1];
    }

    /** The page of web company C1 (a row of the web list, as the app list sync stores it). */
    @Before
    public void setUp() throws Exception {
        keystore.stub.AndroidKeyStoreProvider.install();
        run = AppRun.start("http://127.0.0.1:8080/cert");
        run.activity.webView.loadUrl("http://127.0.0.1:8080/cert");
        service = run.signService();
        WebRecord web = new WebRecord();
        web.sn = WEB_SN;
        web.url = "http://127.0.0.1:8080";
        web.comNo = "C1";
        web.com = web.desc = "測試公司";
        web.certLevel = web.authLevel = model.CertLevel.parse("1");
        web.businessCode = web.twidRule = web.outerRule = "";
        ArrayList<WebRecord> webs = new ArrayList<>();
        webs.add(web);
        assertTrue(service.certManager.certStore.updateAppLists(webs));
        // nothing in the first commit picks the page's web row: the test does (webcom = keyUsage)
        service.webcom = service.certManager.certStore.getWebInfo(WEB_SN);
        service.certSelector.keyUsage = service.webcom;
    }

    /** MakeCSR → key kept → cert stored → CheckCert → ChangePIN → DeleteCert. */
    @Test
    public void csrCertCheckChangePinDelete() throws Exception {
        service.CheckCert("cbNone", "C1", "alice");
        assertEquals("5010", code("cbNone"));

        service.MakeCSR("cbCsr", 2048, "alice", "C1", "1234", 1, "{\"csrCn\":\"alice\"}");
        String csrB64 = ok("cbCsr").getString("csr");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrB64, 0));
        assertEquals("CN=alice", csr.getSubject().toString());
        RSAPublicKey pub = (RSAPublicKey) new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csr)
                .setProvider(new BouncyCastleProvider()).getPublicKey();
        assertEquals(2048, pub.getModulus().bitLength());
        service.CheckCert("cbKey", "C1", "alice");
        assertEquals("5101", code("cbKey"));

        assertNotNull(service.certManager.importCert(WEB_SN, "C1", "alice", issue(csrB64), "1234"));
        service.CheckCert("cbCert", "C1", "alice");
        JSONObject cert = ok("cbCert");
        assertEquals("CN=alice", cert.getString("subdn"));

        String issuer = cert.getString("issdn");
        String sn = cert.getString("sn");
        // the key is bound to the device: its PIN changes only on a device with a screen lock
        service.ChangePIN("cbNoLock", "C1", "1234", "5678", issuer, sn);
        assertEquals("3108", code("cbNoLock"));
        shadowOf(run.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        service.ChangePIN("cbWrong", "C1", "9999", "5678", issuer, sn);
        assertEquals("5071", code("cbWrong"));
        service.CheckCert("cbTry", "C1", "alice");
        assertEquals("1", ok("cbTry").getString("errTry"));
        service.ChangePIN("cbPin", "C1", "1234", "5678", issuer, sn);
        assertEquals("0", code("cbPin"));
        service.ChangePIN("cbOld", "C1", "1234", "0000", issuer, sn);
        assertEquals("5071", code("cbOld"));

        service.DeleteCert("cbDel", "C1", "alice");
        assertEquals("0", code("cbDel"));
        service.DeleteCert("cbDel2", "C1", "alice");
        assertEquals("5010", code("cbDel2"));
        service.CheckCert("cbGone", "C1", "alice");
        assertEquals("5010", code("cbGone"));
    }

    /** Wrong PINs count up to the options' errLimit; with isEraseKey the key is then erased. */
    @Test
    public void wrongPinsUpToTheLimitEraseTheKey() throws Exception {
        shadowOf(run.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        service.MakeCSR("cbCsr", 2048, "bob", "C1", "1234", 1, "{\"csrCn\":\"bob\",\"errLimit\":2,\"isEraseKey\":true}");
        service.certManager.importCert(WEB_SN, "C1", "bob", issue(ok("cbCsr").getString("csr")), "1234");
        service.CheckCert("cbCert", "C1", "bob");
        JSONObject cert = ok("cbCert");
        assertEquals("2", cert.getString("errLimit"));
        String issuer = cert.getString("issdn");
        String sn = cert.getString("sn");
        service.ChangePIN("cbWrong1", "C1", "0000", "5678", issuer, sn);
        assertEquals("5071", code("cbWrong1"));
        service.ChangePIN("cbWrong2", "C1", "0000", "5678", issuer, sn);
        assertEquals("5074", code("cbWrong2"));
        service.ChangePIN("cbRight", "C1", "1234", "5678", issuer, sn);
        assertEquals("5074", code("cbRight"));
        service.CheckCert("cbGone", "C1", "bob");
        assertEquals("5010", code("cbGone"));
    }

    /** Bad key sizes and missing PINs are refused; other web companies' certs are out of reach. */
    @Test
    public void refusesBadRequests() throws Exception {
        service.MakeCSR("cbBits", 1500, "carol", "C1", "1234", 1, "");
        assertEquals("5301", code("cbBits"));
        service.MakeCSR("cbNoPin", 2048, "carol", "C1", "", 1, "");
        assertEquals("5071", code("cbNoPin"));
        service.CheckCert("cbOther", "C2", "carol");
        assertEquals("2001", code("cbOther"));
        service.DeleteCert("cbOtherDel", "C2", "carol");
        assertEquals("2001", code("cbOtherDel"));
        service.ChangePIN("cbOtherPin", "C2", "1234", "5678", "CN=Test CA", "01");
        assertEquals("2001", code("cbOtherPin"));
    }
}
