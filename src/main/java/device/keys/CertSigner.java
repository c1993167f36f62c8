/*
 * Static helpers for certificate keys, split into two signing paths plus certificate and CSR
 * utilities. The twcalib path reaches the native library through twcaComponent, which must be
 * assigned before changePin, loadKey, makeCsr, importCert or signPkcs1WithTwca run. Those methods
 * handle keysets, PINs, CSRs, certificate import and PKCS#1 signing. The JCA path loads a
 * PrivateKey through KeyLoader and signs PKCS#1 or PKCS#7 batches, spreading them over the shared
 * signExecutor when it exists. Parsing helpers turn X.509 or PKCS#10 bytes into CertInfo, policy
 * numbers, alternative names, key usage bits or Base64 public keys. The provider holder, the pool
 * and the algorithm finder are created once in the static initializer and shared by all calls.
 */
package device.keys;

import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.internal.measurement.ValuePair;
import com.welnotix.crypto.twcalib;

import signing.Pkcs7Task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.CertInfo;

import app.security.SecurityConfig;

import logging.Logger2;
import logging.LoggerFactory;

import l2.KeyStatusHolder;

import crypto.CryptoException;
import crypto.CryptoUtils;

import keystore.KeyLoader;

import codec.CharTable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * 實際憑證簽章邏輯，此類別同時支援 TWCA lib 及手憑(硬體憑證)兩種方式
 */
public abstract class CertSigner {
    public static final Logger2 LOG = LoggerFactory.getLogger(CertSigner.class);
    public static final Pattern policyNumberPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Still null after class init, so each twcalib method throws IllegalStateException until
     * something assigns it; each one casts it to HashTypeConfigurator, so any other subclass fails
     * with ClassCastException.
     */
    public static HashConfigurator twcaComponent;

    /**
     * Its provider field drives certificate parsing and is the fallback signing provider; every
     * use casts that provider to BouncyCastleProvider.
     */
    public static final KeyStatusHolder cryptoHolder;
    /**
     * Shared pool for the batch signers; when null, every batch runs on the calling thread.
     */
    public static final ExecutorService signExecutor;
    /**
     * Passed into every SignerInfo built by buildPkcs7Signature; one instance serves all calls and
     * threads.
     */
    public static final TwcaLibFactory encryptionAlgorithmFinder;

    static {
        twcaComponent = null;
        // An existing KeyStatusHolder.instance is reused as is, so its provider may have been set
        // elsewhere; only when none exists is a new one made with a BouncyCastle provider and
        // published.
        if (KeyStatusHolder.instance == null) {
            KeyStatusHolder holder = new KeyStatusHolder(6);
            holder.provider = new BouncyCastleProvider();
            KeyStatusHolder.instance = holder;
        }
        cryptoHolder = KeyStatusHolder.instance;
        // 確保 SecurityConfig 已初始化
        int securityLevel = SecurityConfig.securityLevel;
        // One core is left free: 4 processors give 3 threads, while 1 or 2 processors end at
        // parallelism 1, with the zero case clamped up.
        int parallelism = Runtime.getRuntime().availableProcessors()-1;
        if (parallelism <= 0) { parallelism = 1; }
        LOG.info (parallelism, "parallelism: {}");
        // With parallelism 1 no pool is created, so on a one- or two-core device every batch signs
        // sequentially.
        signExecutor = parallelism > 1 ? Executors.newFixedThreadPool(parallelism) : null;

        encryptionAlgorithmFinder = new TwcaLibFactory();
    }

    /**
     * Returns the keyset the library reports after a successful change, and that keyset replaces
     * the one passed in. Result 0x700F is not an error here, and the original keySet comes back
     * unchanged. Any other non-zero result throws with its code.
     */
    public static String changePin(String keySet, String oldPIN, String newPIN) throws CryptoException {
        if (twcaComponent == null) { throw new IllegalStateException("缺少TWCA行動安控元件"); }
        twcalib twcaLib = ((HashTypeConfigurator) twcaComponent).twcaLib;
        if (twcaLib == null) { throw new IllegalStateException("twca lib 未初始化"); }

        int ssoResult = twcaLib.ChangePIN(keySet, oldPIN, newPIN);
        if (ssoResult == 0) {
            keySet = twcaLib.getKeySet();
        } else if (ssoResult != 0x700F) {
            throw new CryptoException("twca lib ChangePIN 失敗", ssoResult);
        }
        return keySet;
    }

    /**
     * Any non-zero LoadRSAKey result becomes false, and its code is dropped. After a successful
     * load, ResetKey is called before returning true; signPkcs1WithTwca loads the key again for
     * each item instead of relying on this call.
     */
    public static boolean loadKey(String keySet, String pin) throws CryptoException {
        if (twcaComponent == null) { throw new IllegalStateException("缺少TWCA行動安控元件"); }
        twcalib twcaLib = ((HashTypeConfigurator) twcaComponent).twcaLib;
        if (twcaLib == null) { throw new IllegalStateException("twca lib 未初始化"); }

        int ssoResult = twcaLib.LoadRSAKey(keySet, pin);
        if (ssoResult == 0) {
            twcaLib.ResetKey();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 0 selects SHA1WithRSA and any other value SHA256WithRSA. A provider registered as
     * GmsCore_OpenSSL wins; only when it is absent is the holder's BouncyCastle provider used.
     */
    public static ContentSigner createContentSigner(PrivateKey key, CipherParams params) throws CryptoException {
        try {
            String alg = params.mode == 0 ? "SHA1WithRSA" : "SHA256WithRSA";
            Provider prov = Security.getProvider("GmsCore_OpenSSL");
            if (prov == null) {
                prov = (BouncyCastleProvider) cryptoHolder.provider;
            }
            LOG.debug (prov, "content signer provider: {}");
            return new JcaContentSignerBuilder(alg).setProvider(prov).build(key);
        } catch (OperatorCreationException ex) {
            throw new CryptoException("sign pkcs7 error", ex);
        }
    }

    /**
     * Uses the same algorithm and provider choice as createContentSigner but returns a JCA
     * Signature already in sign mode. After each sign() the Signature returns to its post-initSign
     * state, which the sequential loop in signPkcs1Batch relies on.
     */
    public static Signature createSignature(PrivateKey key, CipherParams params) throws CryptoException {
        try {
            String alg = params.mode == 0 ? "SHA1WithRSA" : "SHA256WithRSA";
            Provider prov = Security.getProvider("GmsCore_OpenSSL");
            if (prov == null) {
                prov = (BouncyCastleProvider) cryptoHolder.provider;
            }
            LOG.debug (prov, "jca signature provider: {}");
            Signature sign = Signature.getInstance(alg, prov);
            sign.initSign(key);
            return sign;
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            throw new CryptoException("create signature error", ex);
        }
    }

    /**
     * Sets the library hash type to 1 for MakeCSR. applyHashType runs afterwards on both the
     * success path and the MakeCSR-failure path. A failing setHashType throws without calling
     * applyHashType.
     */
    public static ValuePair makeCsr(int mode, String subject, String pin) throws CryptoException {
        if (twcaComponent == null) { throw new IllegalStateException("缺少TWCA行動安控元件"); }
        HashTypeConfigurator hashComp = (HashTypeConfigurator)twcaComponent;
        twcalib twcaLib = hashComp.twcaLib;
        if (twcaLib == null) { throw new IllegalStateException("twca lib 未初始化"); }

        int ssoResult = twcaLib.setHashType(1);
        if (ssoResult != 0) { throw new CryptoException("twca lib setHashType 失敗", ssoResult); }
        // CN= is prepended here, so subject should be the bare common name.
        ssoResult = twcaLib.MakeCSR(mode, "CN=" + subject, pin);
        if (ssoResult != 0) {
            hashComp.applyHashType();
            throw new CryptoException("twca lib MakeCSR 失敗", ssoResult);
        }

        // The CSR goes into b_2 and the new keyset into c; both are read from the library before
        // applyHashType runs.
        ValuePair result = new ValuePair(0x4, false);
        result.b_2 = twcaLib.getCSR();
        result.c = twcaLib.getKeySet();

        hashComp.applyHashType();
        return result;
    }

    /**
     * Reads every certificate in the bytes but returns only the first, or null when the collection
     * is empty. Parsing always uses the holder's BouncyCastle provider, never GmsCore_OpenSSL.
     */
    public static X509Certificate parseCertificate(byte[] cert) throws CryptoException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(cert);
            BouncyCastleProvider prov = (BouncyCastleProvider) cryptoHolder.provider;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509", prov);
            Collection<? extends Certificate> certs = certFactory.generateCertificates(in);

            Iterator<? extends Certificate> iter = certs.iterator();
            if (iter.hasNext()) {
                return (X509Certificate) iter.next();
            }
            return null;
        } catch (CertificateException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Walks each policy and each of its qualifiers, using only user-notice qualifiers that carry
     * explicit text. The first text that matches policyNumberPattern wins. Returns null when the
     * extension is absent or nothing matches.
     */
    public static String extractPolicyNumber(X509Certificate cert) throws CryptoException {
        byte[] value = cert.getExtensionValue(Extension.certificatePolicies.getId());
        if (value == null) { return null; }

        try {
            // getExtensionValue returns the OCTET STRING wrapper, so fromExtensionValue unwraps it
            // before the policy sequence is read.
            ASN1Sequence certPolicies = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(value));
            for (int i = 0; i < certPolicies.size(); i++) {
                PolicyInformation pi = PolicyInformation.getInstance(certPolicies.getObjectAt(i));
                ASN1Sequence qualifiers = pi.getPolicyQualifiers();
                if (qualifiers == null) { continue; }

                for (int j = 0; j < qualifiers.size(); j++) {
                    PolicyQualifierInfo pq = PolicyQualifierInfo.getInstance(qualifiers.getObjectAt(j));
                    if (PolicyQualifierId.id_qt_unotice.equals(pq.getPolicyQualifierId())) {
                        UserNotice notice = UserNotice.getInstance(ASN1Sequence.getInstance(pq.getQualifier()));
                        DisplayText text = notice.getExplicitText();
                        if (text != null) {
                            String val = text.getString();
                            Matcher m = policyNumberPattern.matcher(val);
                            if (m.find()) {
                                return m.group(1);
                            }
                        }
                    }
                }
            }
            return null;
        } catch (IOException ex) {
            throw new CryptoException("parse certificate policies error", ex);
        }
    }

    /**
     * The subject alternative names of the certificate (DER), their text values (email, DNS name,
     * URI, IP address...) joined by ","; names without a text value are left out. Null when there
     * is no certificate or it has no such extension.
     */
    public static String getSubjectAltNames(byte[] cert) throws CryptoException {
        X509Certificate x509 = cert == null ? null : parseCertificate(cert);
        if (x509 == null) { return null; }

        Collection<List<?>> names;
        try {
            names = x509.getSubjectAlternativeNames();
        } catch (CertificateException ex) {
            throw new CryptoException(ex);
        }
        if (names == null) { return null; }

        StringBuilder joined = new StringBuilder();
        for (List<?> name : names) {
            // Element 1 of each entry is the name's value, and only String values are kept. If
            // every name is binary, the result is an empty string rather than null. Two DNS
            // entries host1 and host2 give "host1,host2".
            if (name.get(1) instanceof String) {
                if (joined.length() > 0) { joined.append(','); }
                joined.append((String) name.get(1));
            }
        }
        return joined.toString();
    }

    /**
     * Base64 decode failure, bytes with no certificate, and any exception while reading fields
     * each surface as CryptoException.
     */
    public static CertInfo parseCertInfo(String b64Cert) throws CryptoException {
        byte[] cert;
        try {
            // 確保 CharTable 已初始化
            char[] hexChars = CharTable.HEX_CHARS;
            cert = Base64.decode(b64Cert,Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            throw new CryptoException("Invalid Base64 data", ex);
        }

        X509Certificate x509 = parseCertificate(cert);
        if (x509 == null) {
            throw new CryptoException("Invalid cert data");
        }

        CertInfo certInfo = new CertInfo();
        try {
            String serialNum = x509.getSerialNumber().toString(16);
            // Pads the hex serial to an even length: serial 0xABC becomes "abc", then "0abc".
            // BigInteger.toString(16) yields lower case.
            certInfo.serialNumber = serialNum.length() % 2 == 1 ? "0" + serialNum : serialNum;

            String userId;
            X509CertificateHolder cert2 = new JcaX509CertificateHolder(x509);
            RDN[] cns = cert2.getSubject().getRDNs(BCStyle.CN);
            // Only the first CN RDN is used; a subject without CN leaves userId null.
            userId = cns.length > 0 ? IETFUtils.valueToString(cns[0].getFirst().getValue()) : null;
            certInfo.userId = userId;

            // Both DNs pass through reverseDnOrder, which leaves them alone when they already
            // start with C=.
            certInfo.issuer = reverseDnOrder (cert2.getIssuer().toString());
            certInfo.subject = reverseDnOrder (cert2.getSubject().toString());

            certInfo.notBefore = x509.getNotBefore();
            certInfo.notAfter = x509.getNotAfter();
            // May store null, because extractPolicyNumber returns null when no notice text
            // matches.
            certInfo.policyNumber = extractPolicyNumber (x509);
        } catch (Exception ex) {
            throw new CryptoException("Cert field unavailable: ", ex);
        }
        return certInfo;
    }

    /**
     * Reverses RDN order so the country comes first, e.g. "CN=User,O=Org,C=TW" becomes
     * "C=TW,O=Org,CN=User". A DN already starting with C= is returned unchanged.
     */
    public static String reverseDnOrder(final String baseDN) {

        if (baseDN.startsWith("C=")) {

            return baseDN;
        }

        // The lookbehind skips escaped commas, so "O=A\,B" stays one item. Spaces after commas are
        // kept: "CN=X, O=Y" becomes " O=Y,CN=X".
        final String[] dnItems = baseDN.split("(?<!\\\\),");

        final StringBuilder leadPortion = new StringBuilder(baseDN.length());

        for (int i = dnItems.length - 1; i >= 0; --i) {

            if (i != (dnItems.length - 1)) {

                leadPortion.append(',');
            }

            leadPortion.append(dnItems[i]);
        }

        return leadPortion.toString ();
    }

    /**
     * Flags 0 to 7 of getKeyUsage (digitalSignature through encipherOnly) fill the low byte from
     * 0x80 down to 0x01, and flag 8 (decipherOnly) sets 0x8000. For example, digitalSignature plus
     * keyEncipherment gives 0x80|0x20 = 0xA0, which is 160. Returns null when the certificate has
     * no KeyUsage extension.
     */
    public static Long getKeyUsageBits(byte[] cert) throws CryptoException {
        X509Certificate x509 = parseCertificate(cert);
        if (x509 == null) { throw new CryptoException("certificate unavailable"); }
        boolean[] usages = x509.getKeyUsage();
        if (usages == null) { return null; }

        long bits = 0;
        if (usages[0]) { bits |= 0x0080; }
        if (usages[1]) { bits |= 0x0040; }
        if (usages[2]) { bits |= 0x0020; }
        if (usages[3]) { bits |= 0x0010; }
        if (usages[4]) { bits |= 0x0008; }
        if (usages[5]) { bits |= 0x0004; }
        if (usages[6]) { bits |= 0x0002; }
        if (usages[7]) { bits |= 0x0001; }
        if (usages[8]) { bits |= 0x8000; }
        return bits;
    }

    /**
     * Re-encodes the certificate's public key as a DER SubjectPublicKeyInfo and passes it through
     * CryptoUtils.normalize. It then returns single-line Base64, since NO_WRAP adds no line
     * breaks.
     */
    public static String getPublicKeyBase64(byte[] cert) throws CryptoException {
        Certificate x509 = parseCertificate(cert);
        if (x509 == null) { throw new CryptoException("certificate unavailable"); }

        ASN1Object spki;
        try {
            spki = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(x509.getPublicKey().getEncoded()));
        } catch (IOException ex) {
            throw new CryptoException(ex);
        }

        byte[] encoded;
        try {
            encoded = spki.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new CryptoException(ex);
        }

        encoded = CryptoUtils.normalize(encoded);
        // 確保 CharTable 已初始化
        char[] hexChars = CharTable.HEX_CHARS;
        return Base64.encodeToString(encoded,Base64.NO_WRAP);
    }

    /**
     * Output takes the same form as getPublicKeyBase64, but the key is read from a PKCS#10 request
     * instead of a certificate.
     */
    public static String getCsrPublicKeyBase64(byte[] csr) throws CryptoException {
        PKCS10CertificationRequest request;
        try {
            // Malformed CSR bytes raise IOException in the constructor and are wrapped below.
            request = new PKCS10CertificationRequest(csr);
            if (request.toASN1Structure() == null) {
                throw new CryptoException("invalid csr");
            }
        } catch (IOException ex) {
            throw new CryptoException(ex);
        }

        ASN1Object spki = request.getSubjectPublicKeyInfo();
        byte[] encoded;
        try {
            encoded = spki.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new CryptoException(ex);
        }

        encoded = CryptoUtils.normalize(encoded);
        // 確保 CharTable 已初始化
        char[] hexChars = CharTable.HEX_CHARS;
        return Base64.encodeToString(encoded,Base64.NO_WRAP);
    }

    /**
     * The library takes cert first, unlike this method's keySet, pin, cert order, and is passed
     * flag 0x1000. The returned keyset is the one the library reports after import. Any non-zero
     * result throws with its code.
     */
    public static String importCert(String keySet, String pin, String cert) throws CryptoException {
        if (twcaComponent == null) { throw new IllegalStateException("缺少TWCA行動安控元件"); }
        twcalib twcaLib = ((HashTypeConfigurator) twcaComponent).twcaLib;
        if (twcaLib == null) { throw new IllegalStateException("twca lib 未初始化"); }

        int ssoResult = twcaLib.ImportCert(cert,keySet,pin, 0x1000);
        if (ssoResult != 0) { throw new CryptoException("twca lib ImportCert 失敗", ssoResult); }
        keySet = twcaLib.getKeySet();
        return keySet;
    }

    /**
     * Pairs the request info with an externally made signature under a fixed algorithm identifier
     * that has no parameters. sig has to be that algorithm's signature over encodeCsrInfo(info)
     * for the request to verify.
     */
    public static CertificationRequest buildCertificationRequest(final CertificationRequestInfo info, byte[] sig) {
        return new CertificationRequest(info,
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")),
                new DERBitString(sig));
    }

    public static CertificationRequestInfo buildCsrInfo(String subject, PublicKey pubKey) {
        X500Name subj = new X500NameBuilder().addRDN(new ASN1ObjectIdentifier("2.5.4.3"), subject).build();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
        ASN1Set attrs = new DERSet();
        return new CertificationRequestInfo(subj, spki, attrs);
    }

    /**
     * Returns the DER bytes that get signed before buildCertificationRequest is called; on failure
     * the CryptoException carries only a message.
     */
    public static byte[] encodeCsrInfo(CertificationRequestInfo info) throws CryptoException {
        byte[] tbs;
        try {
            tbs = info.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new CryptoException("prepare csr sign data error.");
        }
        return tbs;
    }

    /**
     * Loads the private key once, then makes one PKCS#1 signature per item and returns the
     * signatures in input order.
     */
    public static ArrayList signPkcs1Batch(String keySet, String pin, List<byte[]> dataList, CipherParams params) throws CryptoException {
        long start;
        if (LOG.isDebugEnabled ()) {
            LOG.debug ("start sign pkcs1");
            start = SystemClock.elapsedRealtime ();
        } else {
            start = 0L;
        }
        PrivateKey privKey = KeyLoader.loadPrivateKey(keySet, pin);

        // Pre-filled with nulls so results can be set by index. An empty dataList yields an empty
        // list, though the key is still loaded.
        ArrayList<byte[]> results = new ArrayList<> (Collections.nCopies (dataList.size (), null));
        // Parallel only with a pool and at least 4 items; 3 items or a null pool take the
        // sequential branch.
        if (signExecutor != null && dataList.size () >= 4) {
            LOG.debug (dataList.size (), "parallel sign of size: {}");
            // One CipherThreadLocal is shared by all tasks, and each TaskCallable signs one item
            // through it.
            CipherThreadLocal signerProvider = new CipherThreadLocal (privKey, params, 0);
            List<Callable<byte[]>> sigTasks = new ArrayList<> ();
            for (int i = 0; i < dataList.size (); i++) {
                byte[] in = dataList.get (i);
                sigTasks.add (new TaskCallable (signerProvider, in));
            }

            try {
                // invokeAll blocks until every task ends, and its futures follow task order, so
                // results index i matches dataList index i.
                List<Future<byte[]>> sigs = signExecutor.invokeAll (sigTasks);
                for (int i = 0; i < sigs.size (); i++) {
                    results.set (i, sigs.get (i).get ());
                }

            } catch (InterruptedException ex) {
                throw new CryptoException ("sign pkcs1 interrupted", ex);
            } catch (ExecutionException ex) {
                // A CryptoException thrown inside a task is rethrown unchanged, and other causes
                // are wrapped. The futures are read in order, so the lowest failing index is the
                // one reported.
                if (ex.getCause () != null && ex.getCause () instanceof CryptoException) {
                    throw (CryptoException)ex.getCause ();
                }
                throw new CryptoException ("sign pkcs1 error", ex);
            }
        } else {
            try {
                // One Signature serves every item; because sign() resets it after each call, no
                // data carries over between items.
                Signature sign = createSignature (privKey, params);
                for (int i = 0; i < dataList.size (); i++) {
                    byte[] in = dataList.get (i);
                    sign.update (in);
                    results.set (i, sign.sign ());
                }
            } catch (SignatureException ex) {
                throw new CryptoException ("sign pkcs1 error", ex);
            }
        }
        // start is only set when debug was on at entry; if debug turns on mid-call, diff is
        // measured from 0.
        if (LOG.isDebugEnabled ()) {
            long diff = SystemClock.elapsedRealtime () - start;
            LOG.debug (diff, "end sign pkcs1: {} ms");
        }
        return results;
    }

    /**
     * Signs through the native library instead of a JCA key and returns the Strings from
     * getSignature. For each item it loads the key, signs, reads the signature and resets. An
     * empty dataList returns an empty list without checking twcaLib.
     */
    public static ArrayList signPkcs1WithTwca(String keySet, String pin, List<byte[]> dataList) throws CryptoException {
        if (twcaComponent == null) { throw new IllegalStateException("缺少TWCA行動安控元件"); }

        ArrayList<String> results = new ArrayList<> ();
        for (int i = 0; i < dataList.size (); i++) {
            byte[] data = dataList.get (i);
            twcalib twcaLib = ((HashTypeConfigurator) twcaComponent).twcaLib;
            if (twcaLib == null) { throw new IllegalStateException ("twca lib 未初始化"); }

            int ssoResult = twcaLib.LoadRSAKey (keySet, pin);
            // A load failure throws without calling ResetKey, while a signing failure resets
            // first.
            if (ssoResult != 0) {
                throw new CryptoException ("twca lib LoadRSAKey 失敗", ssoResult);
            }

            ssoResult = twcaLib.PKCS1SignFromHash (data);
            if (ssoResult != 0) {
                twcaLib.ResetKey ();
                throw new CryptoException ("twca lib PKCS1SignFromHash 失敗", ssoResult);
            }
            String signature = twcaLib.getSignature ();
            twcaLib.ResetKey ();

            results.add (signature);
        }

        return results;
    }

    /**
     * The caller supplies a Signature already in sign mode, for example one from createSignature.
     * The signature bytes are logged in hex at info level, and elapsed time only with debug on.
     */
    public static byte[] signWithHardware(Signature signature, byte[] data) throws CryptoException {
        long start;
        if (LOG.isDebugEnabled ()) {
            LOG.debug ("start signHW");
            start = SystemClock.elapsedRealtime ();
        } else {
            start = 0L;
        }
        byte[] sig;

        try {
            signature.update(data);
            sig = signature.sign();
            LOG.info(CharTable.toHex (sig), "signHW: {}");
        } catch (SignatureException ex) {
            throw new CryptoException("signHW error", ex);
        }
        if (LOG.isDebugEnabled ()) {
            long diff = SystemClock.elapsedRealtime () - start;
            LOG.debug (diff, "end signHW: {} ms");
        }
        return sig;
    }

    /**
     * Batches like signPkcs1Batch, but each item becomes a full PKCS#7 SignedData that contains
     * the signer certificate. The certificate is parsed once, and its holder is shared by every
     * item and task.
     */
    public static ArrayList signPkcs7Batch(String keySet, String pin, byte[] cert, List<byte[]> dataList, CipherParams params) throws CryptoException {
        long start;
        if (LOG.isDebugEnabled ()) {
            LOG.debug ("start sign pkcs7");
            start = SystemClock.elapsedRealtime ();
        } else {
            start = 0L;
        }
        PrivateKey privKey = KeyLoader.loadPrivateKey (keySet, pin);
        X509Certificate x509 = parseCertificate (cert);
        if (x509 == null) { throw new CryptoException("certificate unavailable"); }
        X509CertificateHolder x509Holder;
        try {
            // Re-encoding the parsed certificate gives the BouncyCastle holder that the CMS code
            // uses for the signer identifier and the certificate set.
            x509Holder = new X509CertificateHolder (x509.getEncoded ());
        } catch (IOException | CertificateEncodingException ex) {
            throw new CryptoException("sign pkcs7 error", ex);
        }
        ArrayList<byte[]> results = new ArrayList<> (Collections.nCopies (dataList.size (), null));

        if (signExecutor != null && dataList.size () >= 4) {
            LOG.debug (dataList.size (), "parallel sign of size: {}");
            // Each Pkcs7Task receives the shared provider, the shared holder, its own data and
            // params.
            CipherThreadLocal signerProvider = new CipherThreadLocal (privKey, params, 1);
            List<Callable<byte[]>> sigTasks = new ArrayList<> ();
            for (int i = 0; i < dataList.size (); i++) {
                byte[] in = dataList.get (i);
                sigTasks.add (new Pkcs7Task (signerProvider, x509Holder, in, params));
            }

            try {
                List<Future<byte[]>> sigs = signExecutor.invokeAll (sigTasks);
                for (int i = 0; i < sigs.size (); i++) {
                    results.set (i, sigs.get (i).get ());
                }

            } catch (InterruptedException ex) {
                throw new CryptoException ("sign pkcs7 interrupted", ex);
            } catch (ExecutionException ex) {
                if (ex.getCause () != null && ex.getCause () instanceof CryptoException) {
                    throw (CryptoException)ex.getCause ();
                }
                throw new CryptoException ("sign pkcs7 error", ex);
            }
        } else {
            // On the sequential branch, one ContentSigner is reused for every item through
            // buildPkcs7Signature.
            ContentSigner signer = createContentSigner (privKey, params);
            for (int i = 0; i < dataList.size (); i++) {
                byte[] sig = buildPkcs7Signature (signer, x509Holder, dataList.get (i), params);
                results.set (i, sig);
            }
        }
        if (LOG.isDebugEnabled ()) {
            long diff = SystemClock.elapsedRealtime () - start;
            LOG.debug (diff, "end sign pkcs7: {} ms");
        }
        return results;
    }

    /**
     * The digest is SHA-1 for mode 0 and SHA-256 otherwise, matching what createContentSigner
     * picks for the same params. Direct signature means the SignerInfo has no signed attributes
     * and the signer signs the content itself.
     */
    public static byte[] buildPkcs7Signature(ContentSigner signer, X509CertificateHolder cert, byte[] data, CipherParams params) throws CryptoException {
        byte[] sig;
        try {
            // The digest calculator follows the same provider preference as the signers.
            Provider prov = Security.getProvider("GmsCore_OpenSSL");
            if (prov == null) {
                prov = (BouncyCastleProvider) cryptoHolder.provider;
            }
            AlgorithmIdentifier digestAlg = params.mode == 0
                    ? new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE)
                    : new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);

            CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // encryptionAlgorithmFinder is the second builder argument, so it decides the signature
            // algorithm identifier written into the SignerInfo.
            SignerInfoGenerator sigGen = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(prov).build(), encryptionAlgorithmFinder)
                    .setDirectSignature(true)
                    .setContentDigest(digestAlg)
                    .build(signer, cert);

            // The signer's certificate is the only certificate placed in the output.
            gen.addSignerInfoGenerator(sigGen);
            gen.addCertificate(cert);

            // note: encapsulate = true 代表在 p7m 裡保留原始資料，設置為 false 代表不含原始資料
            sig = gen.generate(msg, !params.detached).toASN1Structure().getEncoded("DER");
        } catch (IOException | CMSException | OperatorCreationException ex) {
            throw new CryptoException("sign pkcs7 error", ex);
        }

        return sig;
    }

    /**
     * Builds a PKCS#7 SignedData by hand around a signature from signWithHardware. The signature
     * covers data itself, with no signed or unsigned attributes. Both algorithm identifiers are
     * fixed whatever params.mode holds; only params.detached is read.
     */
    public static byte[] signPkcs7Hardware(Signature signature, byte[] cert, byte[] data, CipherParams params) throws CryptoException {
        long start;
        if (LOG.isDebugEnabled ()) {
            LOG.debug ("start signPkcs7HW");
            start = SystemClock.elapsedRealtime ();
        } else {
            start = 0L;
        }
        byte[] pkcs7;

        try {
            // A null return is not checked here; the NullPointerException it causes at getEncoded
            // is caught below and rethrown as CryptoException.
            Certificate cert0 = parseCertificate(cert);

            byte[] sig = signWithHardware(signature, data);

            DEROctetString encSig = new DEROctetString(sig); // encryptedDigest

            // contains signature
            // issuer & serial number
            // digestAlgorithmIdentifier
            // signedAttrs (none)
            // signatureAlgorithmIdentifier
            // signature

            org.bouncycastle.asn1.x509.Certificate x509 = org.bouncycastle.asn1.x509.Certificate.getInstance(cert0.getEncoded());
            // The signer is named by the certificate's issuer and serial number, and both
            // SignerInfo and SignedData carry version 1.
            IssuerAndSerialNumber issuerSno = new IssuerAndSerialNumber(x509.getIssuer(), x509.getSerialNumber().getValue());
            SignerInfo signerInfo = new SignerInfo(
                    new ASN1Integer(1),
                    issuerSno,
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")),
                    null,
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")),
                    encSig,
                    null);

            // contains content, or only digest alg identifier
            ContentInfo cmsContent = new ContentInfo(
                    PKCSObjectIdentifiers.data,
                    params.detached ? null : new DEROctetString(data)
            );


            // build P7

            ASN1EncodableVector certs = new ASN1EncodableVector();
            certs.add(x509);

            ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
            // Lists the same fixed digest identifier as the SignerInfo, so the two always agree.
            digestAlgorithms.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")));

            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            signerInfos.add(signerInfo);

            ASN1Set digestAlgsSet = new DERSet(digestAlgorithms);
            ASN1Set certSet = new DERSet(certs);
            ASN1Set signerInfoSet = new DERSet(signerInfos);
            // No CRLs are included, and the certificate set holds only the signer's certificate.
            SignedData signedData = new SignedData(
                    new ASN1Integer(1), // version
                    digestAlgsSet, // digest alg
                    cmsContent, // content
                    certSet, // x509
                    null, // crl
                    signerInfoSet // signer info
            );

            ContentInfo cms = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
            // Any exception from parsing through encoding is rewrapped under the packP7 message,
            // including a CryptoException from signWithHardware.
            pkcs7 = cms.getEncoded();
        } catch (Exception ex) {
            throw new CryptoException("signPkcs7HW error (packP7)", ex);
        }
        // Elapsed time is logged only when debug is on, measured from the start taken at entry.
        if (LOG.isDebugEnabled ()) {
            long diff = SystemClock.elapsedRealtime () - start;
            LOG.debug (diff, "end signPkcs7HW: {} ms");
        }
        return pkcs7;
    }
}
