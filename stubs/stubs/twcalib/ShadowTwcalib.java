/*
 * Stand-in for the native library MoblieCrypto (libMoblieCrypto.so) behind
 * com.welnotix.crypto.twcalib, which can't be had. This Robolectric shadow implements the native
 * methods the app calls (setHashType, getHashType, MakePKCS10, getCSR, getKeySet, LoadRSAKey,
 * ResetKey, ChangePIN, ImportCert, PKCS1Sign, PKCS1SignFromHash, getSignature, PKCS1Verify,
 * getCert) with JCA and BouncyCastle. Key sets use this stand-in's own format (KeySetFormat),
 * sealed by the PIN, so a wrong PIN is refused. Register it in robolectric.properties
 * (shadows=stubs.twcalib.ShadowTwcalib, instrumentedPackages=com.welnotix.crypto).
 *
 * Hash types: 0 SHA-1, 1 SHA-256, 2 SHA-384, 3 SHA-512. Return codes: 0 success, others below.
 */
package stubs.twcalib;

import com.welnotix.crypto.twcalib;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = twcalib.class, isInAndroidSdk = false)
public class ShadowTwcalib {
    public static final int ERR_KEYSET = 0x7001;
    public static final int ERR_PIN = 0x7002;
    public static final int ERR_NO_KEY = 0x7003;
    public static final int ERR_CERT_KEY_MISMATCH = 0x7004;
    public static final int ERR_CERT = 0x7005;
    public static final int ERR_HASH_TYPE = 0x7006;
    public static final int ERR_SIGN = 0x7007;
    public static final int ERR_VERIFY = 0x7008;
    public static final int ERR_CSR = 0x7009;
    /** ChangePIN with the same PIN: nothing to change. */
    public static final int PIN_UNCHANGED = 0x700F;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private int hashType = 1;
    private String csr;
    private String keySet;
    private String signature;
    private PrivateKey loadedKey;
    private byte[] loadedCert;
    /** The key set that open opened last. */
    private KeySetFormat.Opened opened;

    private static String[] hashNames(int type) {
        switch (type) {
            case 0: return new String[]{"SHA1", "SHA-1"};
            case 1: return new String[]{"SHA256", "SHA-256"};
            case 2: return new String[]{"SHA384", "SHA-384"};
            case 3: return new String[]{"SHA512", "SHA-512"};
            default: return null;
        }
    }

    private static ASN1ObjectIdentifier hashOid(int type) {
        switch (type) {
            case 0: return OIWObjectIdentifiers.idSHA1;
            case 1: return NISTObjectIdentifiers.id_sha256;
            case 2: return NISTObjectIdentifiers.id_sha384;
            default: return NISTObjectIdentifiers.id_sha512;
        }
    }

    private static int hashLength(int type) {
        switch (type) {
            case 0: return 20;
            case 1: return 32;
            case 2: return 48;
            default: return 64;
        }
    }

    @Implementation
    protected int setHashType(int type) {
        if (hashNames(type) == null) {
            return ERR_HASH_TYPE;
        }
        hashType = type;
        return 0;
    }

    @Implementation
    protected int getHashType() {
        return hashType;
    }

    /** Builds the key set sealed by challenge and a PKCS#10 with subject, signed with the hash type. */
    @Implementation
    protected int MakePKCS10(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP,
                             byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ, byte[] crtCoefficient,
                             int keySize, String subject, String challenge) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            BigInteger n = new BigInteger(modulus);
            BigInteger e = new BigInteger(publicExponent);
            if (n.bitLength() != keySize) {
                return ERR_CSR;
            }
            PrivateKey priv = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, new BigInteger(privateExponent),
                    new BigInteger(primeP), new BigInteger(primeQ), new BigInteger(primeExponentP),
                    new BigInteger(primeExponentQ), new BigInteger(crtCoefficient)));
            PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(n, e));
            byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), pub)
                    .build(new JcaContentSignerBuilder(hashNames(hashType)[0] + "withRSA").setProvider(BC).build(priv))
                    .getEncoded();
            keySet = KeySetFormat.seal(priv, pub, null, challenge);
            csr = Base64.getEncoder().encodeToString(der);
            return 0;
        } catch (Exception ex) {
            return ERR_CSR;
        }
    }

    @Implementation
    protected String getCSR() {
        return csr;
    }

    @Implementation
    protected String getKeySet() {
        return keySet;
    }

    @Implementation
    protected String getSignature() {
        return signature;
    }

    /** The Base64 certificate of the loaded key set, or null. */
    @Implementation
    protected String getCert() {
        return loadedCert == null ? null : Base64.getEncoder().encodeToString(loadedCert);
    }

    /**
     * Opens keyData with pin into opened: 0, ERR_PIN for a wrong PIN, ERR_KEYSET for data that is
     * no key set.
     */
    private int open(String keyData, String pin) {
        try {
            opened = KeySetFormat.open(keyData, pin);
            return 0;
        } catch (AEADBadTagException ex) {
            return ERR_PIN;
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return ERR_KEYSET;
        }
    }

    @Implementation
    protected int LoadRSAKey(String keyData, String pin) {
        int rc = open(keyData, pin);
        if (rc == 0) {
            loadedKey = opened.privateKey;
            loadedCert = opened.cert;
        }
        return rc;
    }

    @Implementation
    protected int ResetKey() {
        loadedKey = null;
        loadedCert = null;
        return 0;
    }

    /** Reseals keyData under newPin; the result is read with getKeySet. */
    @Implementation
    protected int ChangePIN(String keyData, String oldPin, String newPin) {
        int rc = open(keyData, oldPin);
        if (rc != 0) {
            return rc;
        }
        if ((oldPin == null ? "" : oldPin).equals(newPin == null ? "" : newPin)) {
            keySet = keyData;
            return PIN_UNCHANGED;
        }
        try {
            keySet = KeySetFormat.seal(opened.privateKey, opened.publicKey, opened.cert, newPin);
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return ERR_KEYSET;
        }
    }

    /**
     * Puts the certificate (Base64 or PEM DER) into keyData; its public key must be the key set's.
     * The result is read with getKeySet.
     */
    @Implementation
    protected int ImportCert(String certificate, String keyData, String pin, int mode) {
        int rc = open(keyData, pin);
        if (rc != 0) {
            return rc;
        }
        X509Certificate x509;
        try {
            x509 = parseCert(certificate);
        } catch (Exception ex) {
            return ERR_CERT;
        }
        if (!Arrays.equals(x509.getPublicKey().getEncoded(), opened.publicKey.getEncoded())) {
            return ERR_CERT_KEY_MISMATCH;
        }
        try {
            keySet = KeySetFormat.seal(opened.privateKey, opened.publicKey, x509.getEncoded(), pin);
            return 0;
        } catch (GeneralSecurityException ex) {
            return ERR_KEYSET;
        }
    }

    /**
     * PKCS#1 v1.5 signature of data with the loaded key and the hash type: PKCS1SignFromHash of
     * data's hash (the same signature); read with getSignature.
     */
    @Implementation
    protected int PKCS1Sign(byte[] data) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance(hashNames(hashType)[1]).digest(data);
        } catch (GeneralSecurityException ex) {
            return ERR_SIGN;
        }
        return PKCS1SignFromHash(hash);
    }

    /** PKCS#1 v1.5 signature of a ready hash (of the hash type); read with getSignature. */
    @Implementation
    protected int PKCS1SignFromHash(byte[] hash) {
        if (loadedKey == null) {
            return ERR_NO_KEY;
        }
        if (hash == null || hash.length != hashLength(hashType)) {
            return ERR_HASH_TYPE;
        }
        try {
            byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(hashOid(hashType), DERNull.INSTANCE), hash).getEncoded("DER");
            Signature sig = Signature.getInstance("NONEwithRSA", BC);
            sig.initSign(loadedKey);
            sig.update(digestInfo);
            signature = Base64.getEncoder().encodeToString(sig.sign());
            return 0;
        } catch (Exception ex) {
            return ERR_SIGN;
        }
    }

    /** Checks a Base64 PKCS#1 signature of data (hash type) against the certificate's key. */
    @Implementation
    protected int PKCS1Verify(byte[] data, String sig, String certificate) {
        try {
            X509Certificate x509 = parseCert(certificate);
            Signature verifier = Signature.getInstance(hashNames(hashType)[0] + "withRSA", BC);
            verifier.initVerify(x509.getPublicKey());
            verifier.update(data);
            return verifier.verify(Base64.getMimeDecoder().decode(sig)) ? 0 : ERR_VERIFY;
        } catch (Exception ex) {
            return ERR_VERIFY;
        }
    }

    private static X509Certificate parseCert(String certificate) throws Exception {
        String b64 = certificate.replaceAll("-----[A-Z ]+-----", "");
        byte[] der = Base64.getMimeDecoder().decode(b64);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
