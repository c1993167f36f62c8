/*
 * Gives Java callers RSA key generation, certificate signing requests, and a set of native
 * certificate, signing, session-encryption and hashing calls. Java code generates RSA keys with
 * KeyPairGenerator, then either passes their CRT components to the native MakePKCS10 or turns them
 * into Base64 text stored in instance fields for the getters. The Java-side methods return 0 on
 * success or one of the TWCA_ERROR_* fields on failure. Load only reports whether the library load
 * done in the superclass constructor succeeded. Validity times from the native getters can be
 * reformatted from GMT into a chosen hour offset.
 */
package com.welnotix.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import util.CryptoHelpers;

import util.IntUtils;

public class twcalib extends JniComponent {
    private static List<String> tradeHistory = new ArrayList();
    public static String verifyTokenCode;

    private static Date today = new Date();
    public static boolean fLoad = false;
    private static boolean verified = false;

    /**
     * Reads objstr as a GMT time in yyyyMMddHHmmss form and writes the same instant in that form
     * for the target zone. For example, 23:00 GMT with timeZone 8 becomes 07:00 on the next day. A
     * negative offset such as -5 yields the ID "GMT-5" because the sign comes from the number
     * itself. Any failure, whether a bad offset or an unparsable string, is logged and returns "".
     */
    @SuppressLint({"SimpleDateFormat"})
    private final String formatTimeToTimeZone(String objstr, int timeZone) {
        try {
            // Offsets from -24 to 24 pass this check, and so does the sentinel TWCASystemTimeZone,
            // which selects the device's default zone.
            if (Math.abs(timeZone) > 24 && timeZone != this.TWCASystemTimeZone) {
                throw new Exception("Time Zone out of bounds");
            }
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = df.parse(objstr);
            DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            if (timeZone == this.TWCASystemTimeZone) {
                sdf.setTimeZone(TimeZone.getDefault());
            } else {
                sdf.setTimeZone(TimeZone.getTimeZone(timeZone >= 0 ? new StringBuilder("GMT+").append(timeZone).toString() : new StringBuilder("GMT").append(timeZone).toString()));
            }
            return sdf.format(date);
        } catch (Exception e) {
            Log.e("TWCA", "getLocalTime Exception", e);
            return "";
        }
    }

    /**
     * With fNormalPEMFormat 0, returns the trimmed Base64 of the key's standard encoding, which is
     * PKCS#8 for RSA private keys. Any other value returns the eight CRT components, each the
     * Base64 of BigInteger.toByteArray, joined by the delimiter. An empty part makes the whole
     * result "", which generateTwcaKeyPair treats as failure.
     */
    private String makePrivateKey(RSAPrivateCrtKey pvk, int fNormalPEMFormat) throws UnsupportedEncodingException {
        if (fNormalPEMFormat == 0) {
            return new String(Base64.encode(pvk.getEncoded(), Base64.DEFAULT), "UTF-8").trim();
        }
        byte[] modulus = pvk.getModulus().toByteArray();
        byte[] publicExp = pvk.getPublicExponent().toByteArray();
        byte[] privateExp = pvk.getPrivateExponent().toByteArray();
        byte[] p_prime = pvk.getPrimeP().toByteArray();
        byte[] q_prime = pvk.getPrimeQ().toByteArray();
        byte[] pexp_prime = pvk.getPrimeExponentP().toByteArray();
        byte[] qexp_prime = pvk.getPrimeExponentQ().toByteArray();
        byte[] coeff = pvk.getCrtCoefficient().toByteArray();
        // Unlike makePublicKey, these parts are not trimmed, so any line breaks that
        // Base64.DEFAULT adds stay inside each part.
        String strModulus = new String(Base64.encode(modulus, Base64.DEFAULT), "UTF-8");
        String string = "";
        if ("".equals(strModulus)) {
            return string;
        }
        String strPublicExp = new String(Base64.encode(publicExp, Base64.DEFAULT), "UTF-8");
        if ("".equals(strPublicExp)) {
            return string;
        }
        String strPrivateExp = new String(Base64.encode(privateExp, Base64.DEFAULT), "UTF-8");
        if ("".equals(strPrivateExp)) {
            return string;
        }
        String strP_prime = new String(Base64.encode(p_prime, Base64.DEFAULT), "UTF-8");
        if ("".equals(strP_prime)) {
            return string;
        }
        String strQ_prime = new String(Base64.encode(q_prime, Base64.DEFAULT), "UTF-8");
        if ("".equals(strQ_prime)) {
            return string;
        }
        String strPexp_prime = new String(Base64.encode(pexp_prime, Base64.DEFAULT), "UTF-8");
        if ("".equals(strPexp_prime)) {
            return string;
        }
        String strQexp_prime = new String(Base64.encode(qexp_prime, Base64.DEFAULT), "UTF-8");
        if ("".equals(strQexp_prime)) {
            return string;
        }
        String strCoeff = new String(Base64.encode(coeff, Base64.DEFAULT), "UTF-8");
        if ("".equals(strCoeff)) {
            return string;
        }
        // Parts come in this order: modulus, public exponent, private exponent, p, q, p exponent,
        // q exponent. The coefficient goes last (CryptoHelpers.appendLast), and anything parsing
        // this text relies on that order.
        StringBuilder builder = IntUtils.toBuilder(strModulus).append(this.delimiter).append(strPublicExp).append(this.delimiter).append(strPrivateExp).append(this.delimiter).append(strP_prime).append(this.delimiter).append(strQ_prime).append(this.delimiter).append(strPexp_prime).append(this.delimiter).append(strQexp_prime);
        return CryptoHelpers.appendLast(builder, this.delimiter, strCoeff);
    }

    /**
     * With fNormalPEMFormat 0, returns the trimmed Base64 of the key's X.509 encoding. Otherwise
     * returns the modulus and then the public exponent, separated by the delimiter. It returns ""
     * if either part is empty.
     */
    private String makePublicKey(RSAPublicKey pbk, int fNormalPEMFormat) throws UnsupportedEncodingException {
        if (fNormalPEMFormat == 0) {
            return new String(Base64.encode(pbk.getEncoded(), Base64.DEFAULT), "UTF-8").trim();
        }
        byte[] modulus = pbk.getModulus().toByteArray();
        byte[] publicExp = pbk.getPublicExponent().toByteArray();
        String strModulus = new String(Base64.encode(modulus, Base64.DEFAULT), "UTF-8").trim();
        String string = "";
        if (strModulus == null || "".equals(strModulus)) {
            return string;
        }
        String strPublicExp = new String(Base64.encode(publicExp, Base64.DEFAULT), "UTF-8").trim();
        if (strPublicExp == null || "".equals(strPublicExp)) {
            return string;
        }
        return CryptoHelpers.appendLast(IntUtils.toBuilder(strModulus), this.delimiter, strPublicExp);
    }

    /**
     * Does not itself load anything and ignores ctx. It depends on the load the JniComponent
     * constructor ran when this object was created.
     */
    public int Load(Context ctx) {
        return JniComponent.Companion.getLibraryFound() ? 0 : this.TWCA_ERROR_LOADJNI;
    }

    /**
     * Returns TWCA_ERROR_GENKEY for any key-generation problem, including an invalid keysize
     * rejected by initialize. Otherwise it returns whatever status the native MakePKCS10 gives, or
     * TWCA_ERROR_CREATECSR if building its arguments throws.
     */
    public int MakeCSR(int keysize, String strSubject, String strChallenge) {
        RSAPrivateCrtKey privateKey;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(keysize);
            boolean fKeysizeNotMatch = true;
            privateKey = null;
            int attempt = 0;
            // Generates up to ten pairs and keeps the first whose modulus has exactly keysize
            // bits. After ten mismatches fKeysizeNotMatch is still true and the exception below is
            // raised.
            while (true) {
                if (attempt < 10) {
                    KeyPair keyPair = keyGen.generateKeyPair();
                    privateKey = (RSAPrivateCrtKey) keyPair.getPrivate();
                    if (((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() == keysize) {
                        fKeysizeNotMatch = false;
                        break;
                    }
                    attempt++;
                } else {
                    break;
                }
            }
            if (fKeysizeNotMatch) {
                throw new Exception("Genkey retrys more than ten times");
            }
        } catch (Exception e) {
            Log.d("TWCA", "MakeCSR Exception," + e.getMessage());
            return this.TWCA_ERROR_GENKEY;
        }
        try {
            // privateKey is non-null here, because reaching this line requires a pair to have
            // matched. The components go in the order that MakePKCS10 declares.
            return MakePKCS10(privateKey.getModulus().toByteArray(), privateKey.getPublicExponent().toByteArray(), privateKey.getPrivateExponent().toByteArray(), privateKey.getPrimeP().toByteArray(), privateKey.getPrimeQ().toByteArray(), privateKey.getPrimeExponentP().toByteArray(), privateKey.getPrimeExponentQ().toByteArray(), privateKey.getCrtCoefficient().toByteArray(), keysize, strSubject, strChallenge);
        } catch (Exception e) {
            Log.d("TWCA", "MakeCSR Exception," + e.getMessage());
            return this.TWCA_ERROR_CREATECSR;
        }
    }

    public int PKCS1Sign(String data) {
        // Converts the text with the platform default charset before the native signing call.
        return PKCS1Sign(data.getBytes());
    }

    /**
     * Always uses the delimited form (format 1) for both keys. Unlike MakeCSR, it does not check
     * the modulus bit length. If the private key step fails, twcaPublicKey already holds the new
     * pair's public key while twcaPrivateKey keeps its earlier value.
     */
    public int generateTwcaKeyPair(int keysize) {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(keysize);
            KeyPair kp = keyGen.generateKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) kp.getPrivate();
            this.twcaPublicKey = makePublicKey(publicKey, 1);
            if ("".equals(this.twcaPublicKey)) {
                Log.d("TWCA", "makePublicKey Fail");
                return this.TWCA_ERROR_GENKEY;
            }
            this.twcaPrivateKey = makePrivateKey(privateKey, 1);
            if ("".equals(this.twcaPrivateKey)) {
                Log.d("TWCA", "makePrivateKey Fail");
                return this.TWCA_ERROR_GENKEY;
            }
            return 0;
        } catch (Exception e) {
            Log.e("TWCA", "generateTwcaKeyPair Exception", e);
            return this.TWCA_ERROR_GENKEY;
        }
    }

    public String getLibName() {
        return this.libName;
    }

    /**
     * Returns "" when the native string is not yyyyMMddHHmmss or the offset is rejected. The
     * parameter named TimeZone hides java.util.TimeZone inside this method.
     */
    public String getNotafterLocalTime(int TimeZone) {
        String strNotAfter = getNotafter();
        return formatTimeToTimeZone(strNotAfter, TimeZone);
    }

    public String getNotbeforeLocalTime(int TimeZone) {
        String strNotBefore = getNotbefore();
        return formatTimeToTimeZone(strNotBefore, TimeZone);
    }

    public String getTwcaPrivateKey() {
        return this.twcaPrivateKey;
    }

    public String getTwcaPublicKey() {
        return this.twcaPublicKey;
    }

    /**
     * Receives each CRT component as the big-endian two's-complement bytes from
     * BigInteger.toByteArray, so a component may carry a leading zero byte.
     */
    private native int MakePKCS10(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP, byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ, byte[] crtCoefficient, int keySize, String subject, String challenge);

    public native int ChangePIN(String keyData, String oldPin, String newPin);

    public native int ImportCert(String certificate, String keyData, String pin, int mode);

    public native int ImportCertEcc(String certificate, String keyData, String pin, int mode);

    public native int LoadEccP12(String p12Data, String password);

    public native int LoadRSAKey(String keyData, String pin);

    public native int MakeCSREcc(String subject, String challenge);

    public native int MakeCSRc(int keySize, String subject, String challenge);

    public native int PKCS1NoPaddingVerify(byte[] data, String signature, String certificate);

    public native int PKCS1Sign(byte[] data);

    public native int PKCS1SignECDSA(byte[] data);

    public native int PKCS1SignFromHash(byte[] hash);

    public native int PKCS1Verify(byte[] data, String signature, String certificate);

    public native int PKCS7Sign(byte[] data, int flags);

    public native int PKCS7SignECDSA(byte[] data, int flags);

    public native int PKCS7Verify(byte[] data, String signature);

    public native int PKCS7VerifyAndDecrypt(byte[] data, String signature);

    public native int ParseX509Cert(String certificate);

    public native int ResetKey();

    public native int authentication(String token);

    public native int generateSessionKey(String publicKey);

    public native String getCN();

    public native String getCSR();

    public native String getCert();

    public native String getCertPolicyOID();

    public native byte[] getDecryptedPlain();

    public native int getHashType();

    public native String getHexSN();

    public native String getIssuer();

    public native String getKeySet();

    /**
     * formatTimeToTimeZone reads this value, and the one from getNotbefore, as a GMT time in
     * yyyyMMddHHmmss form.
     */
    public native String getNotafter();

    public native String getNotbefore();

    public native String getP7Signature();

    public native String getSN();

    public native byte[] getSessionDecryptData();

    public native String getSessionEncryptData();

    public native String getSessionKey();

    public native String getSignature();

    public native String getSubject();

    public native String getVersion();

    public native int importSessionKey(String sessionKey, String keyData);

    public native int parseEccCert(String certificate);

    public native int sessionDecrypt(String cipherText);

    public native int sessionEncrypt(byte[] plain);

    public native int setHashType(int hashType);

    public native byte[] sha1(byte[] data);

    public native byte[] sha2(byte[] data, int bits);

    private HashMap<String, String> p7VerifyInfo = null;
    private String libName = "TWCA_MoblieCrypto";
    /**
     * Separates key components in the delimited output of both make* methods, so changing it
     * changes the key text that getTwcaPublicKey and getTwcaPrivateKey return.
     */
    private final String delimiter = ":";
    /**
     * Both key fields start as "" and change only through generateTwcaKeyPair.
     */
    private String twcaPublicKey = "";
    private String twcaPrivateKey = "";
    /**
     * These error codes are public, non-final instance fields, so any caller can reassign them on
     * a given object.
     */
    public int TWCA_ERROR_GENKEY = 32769;
    public int TWCA_ERROR_CREATECSR = 32770;
    public int TWCA_ERROR_NOASSETSFILE = 36865;
    public int TWCA_ERROR_OTHER = 36866;
    public int TWCA_ERROR_WRITEFILE = 36867;
    public int TWCA_ERROR_LOADJNI = 36868;
    /**
     * This value is outside the accepted range of -24 to 24 and is compared by value in
     * formatTimeToTimeZone, where it selects TimeZone.getDefault().
     */
    public final int TWCASystemTimeZone = 99;
}
