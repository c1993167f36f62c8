/*
 * Calls SignService's page-facing jobs directly, each with a callback name, and parses the script
 * AppRun records for that name. reply splits the script into the numeric result code and the
 * JSON.stringify argument (null when the script passes '' instead). ok also requires code "0" and
 * parses the JSON. Results are cross-checked with JDK MessageDigest and Bouncy Castle CMS rather
 * than with the service's own encoders. The page is loaded at the sign URL in start, and the
 * signer-domain test moves it away to other hosts.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.BrowserPickerDialog;
import app.signer.SignService;
import fido.RequestState;

/** Issue 10: the sign service's plain jobs, called as the page would. */
@RunWith(RobolectricTestRunner.class)
public class SignServiceTest {
    /**
     * For cb('0','x','',JSON.stringify({"a":1})), group 1 is "0" and group 2 is {"a":1}. For
     * cb('5005','m','','') group 2 is null. DOTALL lets the JSON span lines, and the third
     * argument must be empty.
     */
    private static final Pattern REPLY = Pattern.compile("^\\w+\\('(\\d+)','[^']*','',(?:JSON\\.stringify\\((.*)\\)|'')\\)$", Pattern.DOTALL);
    private AppRun run;
    private SignService service;

    @Before
    public void start() {
        run = AppRun.start("http://127.0.0.1:8080/sign");
        // The WebView's current URL is the page the jobs check, so it is set to the sign page
        // before any call.
        run.activity.webView.loadUrl("http://127.0.0.1:8080/sign");
        service = run.signService();
    }

    /** Waits for the reply to function; returns {code, result JSON or null}. */
    private String[] reply(String function) {
        Matcher m = REPLY.matcher(run.awaitScript(function));
        assertTrue(m.find());
        return new String[] {m.group(1), m.group(2)};
    }

    private JSONObject ok(String function) throws Exception {
        String[] r = reply(function);
        assertEquals("0", r[0]);
        return new JSONObject(r[1]);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Two uppercase hex digits per byte, matching the digests compared in
        // serverAuthAndResponse.
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    @Test
    public void versionAndDeviceId() throws Exception {
        service.GetVersion("cbVersion");
        JSONObject v = ok("cbVersion");
        assertEquals(((RequestState) service.requestData).componentVersion, v.getString("version"));
        assertTrue(v.getString("sqliteVer").matches("\\d+\\.\\d+.*"));
        assertTrue(v.has("sqlCipherVer")); // null here: the stand-in of SQLCipher is plain SQLite

        // Asking twice with the same arguments must give the same deviceId; an empty second
        // argument is refused with 5005.
        service.QueryDeviceId("cbDev", "12345678", "user1");
        JSONObject d = ok("cbDev");
        assertEquals("GP", d.getString("deviceType"));
        assertEquals(run.activity.getPackageName(), d.getString("bundleId"));
        for (String k : new String[] {"vendor", "deviceId", "appVersion", "osVersion", "componentVersion", "deviceModel"}) {
            assertTrue(k, d.getString(k).length() > 0);
        }
        service.QueryDeviceId("cbDev2", "12345678", "user1");
        assertEquals(d.getString("deviceId"), ok("cbDev2").getString("deviceId"));
        service.QueryDeviceId("cbDev3", "", "user1");
        assertEquals("5005", reply("cbDev3")[0]);
    }

    /** Flags 1..4 pick MD5, SHA-1, SHA-256, SHA-512; other flags (0) take SHA-1. */
    @Test
    public void hashByFlags() throws Exception {
        // The array index is the flag value, so index 0 holds the default, SHA-1.
        String[] algs = {"SHA-1", "MD5", "SHA-1", "SHA-256", "SHA-512"};
        byte[] text = "簽章 text".getBytes(StandardCharsets.UTF_8);
        for (int flags = 0; flags < algs.length; flags++) {
            service.hash("cbHash" + flags, flags, "簽章 text");
            // The expected value is the Base64 of the digest of the text's UTF-8 bytes.
            String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance(algs[flags]).digest(text));
            assertEquals(algs[flags], expected, ok("cbHash" + flags).getString("hash"));
        }
        // Empty text is refused with 5005 even under a valid flag.
        service.hash("cbHashEmpty", 3, "");
        assertEquals("5005", reply("cbHashEmpty")[0]);
    }

    @Test
    public void symEncryptDecryptsBackAndBadKeyErrs() throws Exception {
        // Replacing every '0' with 'G' below keeps the key's length but makes it non-hex, answered
        // 5001. A four-character key is instead refused as a bad parameter, 5005.
        String key = "0123456789ABCDEF0123456789abcdef0011223344556677";
        String iv = "0102030405060708";
        service.symEncrypt("cbEnc", "機密 data", iv, key);
        String cipher = ok("cbEnc").getString("strCipher");
        service.symDecrypt("cbDec", cipher, iv, key);
        String plain = ok("cbDec").getString("strPlainText");
        // Decryption answers the plaintext Base64-encoded, so it is decoded before being compared.
        assertEquals("機密 data", new String(Base64.getDecoder().decode(plain), StandardCharsets.UTF_8));

        service.symEncrypt("cbBad", "x", iv, key.replace('0', 'G'));
        assertEquals("5001", reply("cbBad")[0]);
        service.symDecrypt("cbShort", cipher, iv, "0123");
        assertEquals("5005", reply("cbShort")[0]);
    }

    @Test
    public void certEncryptPkcs7OpensWithTheKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=recipient");
        Date now = new Date();
        // A self-signed certificate valid for one day (86,400,000 ms) carries the recipient's
        // public key.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        service.certEncryptPkcs7("cbP7", "封裝 data", Base64.getEncoder().encodeToString(cert.getEncoded()));
        // strCipher is a Base64 CMS EnvelopedData. Its first recipient is opened with the matching
        // private key to recover the text.
        CMSEnvelopedData env = new CMSEnvelopedData(Base64.getDecoder().decode(ok("cbP7").getString("strCipher")));
        RecipientInformation recipient = env.getRecipientInfos().getRecipients().iterator().next();
        byte[] plain = recipient.getContent(new JceKeyTransEnvelopedRecipient(pair.getPrivate()));
        assertEquals("封裝 data", new String(plain, StandardCharsets.UTF_8));
    }

    /** The page's server proves itself with the hash of authIV and the nonce plus one. */
    @Test
    public void serverAuthAndResponse() throws Exception {
        String iv = ((RequestState) service.requestData).defaultAuthIV;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        service.GetServerAuth("cbAuth");
        // content is "hash-nonce", with the nonce in decimal but hashed as eight uppercase hex
        // digits. For example, nonce 26 is hashed as iv + "-0000001A".
        String[] content = ok("cbAuth").getString("content").split("-");
        int nonce = Integer.parseInt(content[1]);
        assertEquals(hex(sha.digest(String.format("%s-%08X", iv, nonce).getBytes(StandardCharsets.UTF_8))), content[0]);

        // A forged answer still gets code "0"; the refusal is carried in result 3004.
        service.VerifyServerResponse("cbBadResp", hex(sha.digest("forged".getBytes(StandardCharsets.UTF_8))));
        assertEquals(3004, ok("cbBadResp").getLong("result"));
        // The right answer hashes nonce + 1. It is sent in lowercase, so the comparison must
        // ignore case.
        String answer = hex(sha.digest(String.format("%s-%08X", iv, nonce + 1).getBytes(StandardCharsets.UTF_8)));
        service.VerifyServerResponse("cbResp", answer.toLowerCase());
        assertEquals(0, ok("cbResp").getLong("result"));
    }

    /** Two browsers installed: the picker shows them, the chosen one gets the URL. */
    @Test
    public void openBrowserWithPicker() throws Exception {
        // Two packages are installed so the picker has two entries to list.
        for (String pkg : new String[] {"com.android.browser", "com.android.chrome"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = pkg;
            info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
            shadowOf(run.activity.getPackageManager()).installPackage(info);
        }
        service.OpenBrowser("cbOpen", "https://example.com/page");
        assertEquals("0", reply("cbOpen")[0]);
        // idle runs the main looper so the picker dialog is actually shown.
        AppRun.idle();
        BrowserPickerDialog picker = (BrowserPickerDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.listView;
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is expected to be the second package installed, the one whose package the
        // started intent must carry.
        list.performItemClick(null, 1, 1);
        AppRun.idle();
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.android.chrome", started.getPackage());
        assertEquals("https://example.com/page", started.getDataString());

        // An empty URL is refused with 5005.
        service.OpenBrowser("cbOpenEmpty", "");
        assertEquals("5005", reply("cbOpenEmpty")[0]);
    }

    @Test
    public void deviceAuth() {
        service.DeviceAuth("cbDeviceAuth");
        assertEquals("0", reply("cbDeviceAuth")[0]);
    }

    /**
     * The jobs that check the signer domain: none selected; a page outside it (each job checks on
     * its own); a page in a subdomain goes on to the job's own checks.
     */
    @Test
    public void pageOutsideSignerDomainRefused() {
        // With no signer selected, the job answers 5067.
        service.signPkcs1FromHash("cbNoSigner", "AAAA");
        assertEquals("5067", reply("cbNoSigner")[0]);
        service.signerDomain = "example.com"; // as a selectSignerEx from a page at example.com leaves it
        try {
            // notexample.com ends in "example.com" but is not a subdomain of it, and every job
            // must still answer 2004, so the check is more than a suffix match.
            run.activity.webView.loadUrl("http://notexample.com/sign");
            Runnable[] jobs = {
                () -> service.signPkcs1FromHash("cbOut", "AAAA"),
                () -> service.signPkcs1FromHashBatch("cbOut", "[\"AAAA\"]"),
                () -> service.signPkcs1("cbOut", 0, "text"),
                () -> service.signPkcs1Batch("cbOut", 0, "[\"text\"]"),
                () -> service.SignHash("cbOut", 0, "AAAA"),
                () -> service.SignPkcs7("cbOut", 0, "text"),
                () -> service.SignPkcs7Batch("cbOut", 0, "[\"text\"]")};
            for (Runnable job : jobs) {
                job.run();
                assertEquals("2004", reply("cbOut")[0]);
            }
            run.activity.webView.loadUrl("https://www.example.com/sign");
            // A subdomain passes the domain check, and the empty hash then fails the job's own
            // check with 5005.
            service.signPkcs1FromHash("cbIn", "");
            assertEquals("5005", reply("cbIn")[0]);
        } finally {
            // Restored in finally so the forced domain does not carry over to later code, even if
            // an assertion fails.
            service.signerDomain = null;
        }
    }
}
