/*
 * Wraps the Android Keystore for three jobs: sealing strings with one device-bound key, per-id AES
 * encryption of byte arrays, and creating, reading, deleting and signing with EC certificate keys
 * under caller-chosen labels. The device-bound string methods first call createNewKey, which makes
 * the aliasV2 key if it is absent. On API 23 and up that key is an AES secret key, and below that
 * it is an RSA key pair. Encrypt and decrypt branch on the same version check, so each picks the
 * matching entry type. Instance methods share the keyStore field loaded by getInstance, while the
 * static AES helpers load their own Keystore handle. Signing takes two calls: prepareSignature
 * returns an initialised Signature, then signData feeds the data and signs.
 */
package app.security;

import common.AliasFactory;

import keygen.KeyGenSpecs;

import provider.SecurityProviderInit;

import logging.Logger2;
import logging.LoggerFactory;

import crypto.CryptoException;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public final class DeviceKeyStore {

    public static final Logger2 log = LoggerFactory.getLogger(DeviceKeyStore.class);

    /**
     * Loaded in getInstance and read by every instance method, so instances must come from
     * getInstance; a DeviceKeyStore made with new leaves it null.
     */
    public KeyStore keyStore;

    public static final String aliasV1 = "TWID-DeviceBound";
    public static final String aliasV2 = "TWID-DeviceBound-2";
    /**
     * isKeyLabelValid rejects every label in this array, which keeps the certificate-key methods
     * away from the device-bound entries.
     */
    public static final String[] aliases = new String[] {aliasV1, aliasV2};

    /**
     * Set by getInstance on its first call and returned by every later call.
     */
    public static DeviceKeyStore instance = null;

    /**
     * Reverses encryptAes on the same id. The input must be the IV in bytes 0 to 11 followed by
     * the cipher output. An input shorter than 12 bytes makes the second copyOfRange throw
     * IllegalArgumentException, because its start would be past its end.
     */
    public static byte[] decryptAes(long id, byte[] bArr) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String aliasFor = AliasFactory.aliasFor(id, "TWCA_BIOIEM_");
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        SecretKey secretKey = ((KeyStore.SecretKeyEntry) instance.getEntry(aliasFor, null)).getSecretKey();
        // Example: a 40-byte input splits into a 12-byte IV and 28 bytes of cipher output, which
        // with a 128-bit (16-byte) tag holds 12 bytes of plaintext.
        byte[] copyOfRange = Arrays.copyOfRange(bArr, 0, 12);
        byte[] copyOfRange2 = Arrays.copyOfRange(bArr, 12, bArr.length);
        Cipher instance2 = Cipher.getInstance(new String(Base64.decode("QUVTL0dDTS9Ob1BhZGRpbmc=", 0), StandardCharsets.UTF_8));
        // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag length must match the one used at
        // encryption, and doFinal throws if the tag does not verify.
        instance2.init(2, secretKey, new GCMParameterSpec(128, copyOfRange));
        return instance2.doFinal(copyOfRange2);
    }

    /**
     * Creates the per-id key on first use, then encrypts and returns the cipher-chosen IV followed
     * by the cipher output, the layout decryptAes splits at byte 12.
     */
    public static byte[] encryptAes(long id,byte[] bArr) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String aliasFor = AliasFactory.aliasFor(id, "TWCA_BIOIEM_");
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        if (!instance.containsAlias(aliasFor)) {
            // Same alias as aliasFor, so the key generated here is the one read back after the if.
            String aliasFor2 = AliasFactory.aliasFor(id, "TWCA_BIOIEM_");
            KeyGenerator instance2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            instance2.init(KeyGenSpecs.configureGcm(KeyGenSpecs.aesBuilder(aliasFor2).setBlockModes("GCM").setEncryptionPaddings("NoPadding")).build());
            instance2.generateKey();
        }
        SecretKey secretKey = ((KeyStore.SecretKeyEntry) instance.getEntry(aliasFor, null)).getSecretKey();
        Cipher instance3 = Cipher.getInstance(new String(Base64.decode("QUVTL0dDTS9Ob1BhZGRpbmc=", 0), StandardCharsets.UTF_8));
        // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the keystore cipher picks one; getIV
        // reads it back so it can be stored in front of the result.
        instance3.init(1, secretKey);
        byte[] iv = instance3.getIV();
        byte[] doFinal = instance3.doFinal(bArr);
        // Example: a 12-byte IV and a 20-byte doFinal output give a 32-byte array, with the IV in
        // bytes 0 to 11 and the output in bytes 12 to 31.
        byte[] bArr2 = new byte[(iv.length + doFinal.length)];
        System.arraycopy(iv, 0, bArr2, 0, iv.length);
        System.arraycopy(doFinal, 0, bArr2, iv.length, doFinal.length);
        return bArr2;
    }

    /**
     * A load failure is only printed, and the object is still cached. In that case every later
     * call returns an instance whose keyStore may be null or unloaded, and the instance methods
     * then fail on it.
     */
    public static DeviceKeyStore getInstance() {
        if (instance == null) {
            DeviceKeyStore new_ks = new DeviceKeyStore();
            try {
                KeyStore new_store = KeyStore.getInstance("AndroidKeyStore");
                new_ks.keyStore=new_store;
                new_store.load(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = new_ks;
        }

        return instance;
    }

    /**
     * Returns null for a null or empty string. Otherwise the UTF-8 bytes are sealed with the
     * aliasV2 key. On API 23 and up the result is the tag length in bits, a comma, the Base64 IV,
     * a comma and the Base64 ciphertext. Below API 23 the result is the Base64 RSA output alone.
     * Any failure is logged and rethrown unchecked.
     */
    public String encryptByDeviceKey(Context context, String str) {
        PublicKey publicKey;
        String encodeToString = "",msg=null;
        if(!TextUtils.isEmpty(str)){
            createNewKey(context);
            try {
                KeyStore ks = keyStore;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    log.debug(aliasV2,"encByDeviceBoundKey. alias: {} with AndroidVersion >= M");
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) ks.getEntry(aliasV2, null);
                    Cipher cipher = Cipher.getInstance(new String(Base64.decode("QUVTL0dDTS9Ob1BhZGRpbmc=", 0)));
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeyEntry.getSecretKey());
                    byte[] doFinal = cipher.doFinal(str.getBytes("UTF-8"));
                    encodeToString = Base64.encodeToString(doFinal, Base64.DEFAULT);
                    // The IV and tag length are read back after doFinal because the cipher was
                    // initialised without them. They are written into the result because
                    // decryption cannot proceed without them.
                    GCMParameterSpec gCMParameterSpec = (GCMParameterSpec) cipher.getParameters().getParameterSpec(GCMParameterSpec.class);
                    StringBuilder sb = new StringBuilder();
                    sb.append(gCMParameterSpec.getTLen());
                    sb.append(",");
                    sb.append(Base64.encodeToString(gCMParameterSpec.getIV(), Base64.DEFAULT));
                    sb.append(",");
                    sb.append(encodeToString);
                    msg = sb.toString();
                }  else {
                    log.debug(aliasV2,"encByDeviceBoundKey. alias: {} with AndroidVersion < M");
                    // Below API 23 the aliasV2 entry is the RSA pair from createNewKey, so only
                    // the public key in its certificate is needed to encrypt.
                    publicKey = (RSAPublicKey) ((KeyStore.PrivateKeyEntry) ks.getEntry(aliasV2, null)).getCertificate().getPublicKey();
                    Cipher instance = Cipher.getInstance(new String(Base64.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc=", 0)));
                    instance.init(1, publicKey);
                    msg =Base64.encodeToString(instance.doFinal(str.getBytes("UTF-8")), 0);
                }

            }catch (Exception e) {
                log.error("", e);
                throw sneakyThrow(e);
            }
        }

        return msg;
    }

    /**
     * Only decrypts strings made by encryptByDeviceKey on the same side of the API 23 check, since
     * the entry type and the string format differ between the branches. Returns null for a null or
     * empty string.
     */
    public String decryptByDeviceKey(Context context, String str) {
        String str2 = null;
        if(!TextUtils.isEmpty(str)){
            createNewKey(context);
            try {
                KeyStore ks = keyStore;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    log.debug(aliasV2,"decByDeviceBoundKey. alias: {} with AndroidVersion >= M");
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) ks.getEntry(aliasV2, null);
                    Cipher cipher = Cipher.getInstance(new String(Base64.decode("QUVTL0dDTS9Ob1BhZGRpbmc=", 0)));
                    String[] split = str.split(",");
                    // split[0] is parsed as the tag length in bits, and split[1] and split[2] are
                    // Base64-decoded. A string with fewer than three comma fields throws
                    // ArrayIndexOutOfBoundsException, which is logged and rethrown like any other
                    // failure.
                    cipher.init(Cipher.DECRYPT_MODE, secretKeyEntry.getSecretKey(), new GCMParameterSpec(Integer.valueOf(split[0]), Base64.decode(split[1], Base64.DEFAULT)));
                    str2 = new String(cipher.doFinal(Base64.decode(split[2], Base64.DEFAULT)));
                } else {
                    log.debug(aliasV2,"decByDeviceBoundKey. alias: {} with AndroidVersion < M");
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) ks.getEntry(aliasV2, null)).getPrivateKey();
                    Cipher instance = Cipher.getInstance(new String(Base64.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc=", 0)));
                    instance.init(2, privateKey);
                    str2 =  new String(instance.doFinal(Base64.decode(str, 0)));
                }
            }catch (Exception e) {
                log.error("", e);
                throw sneakyThrow(e);
            }
        }

        return str2;
    }

    // Decrypts data sealed with the RSA key stored under the first device-bound alias.
    public String decryptByLegacyDeviceKey(Context context, String str) {
        String str2 = null;
        if(!TextUtils.isEmpty(str)){
            // createNewKey only ever makes aliasV2, so this call never creates the aliasV1 key
            // read below; when that entry is absent, the lookup or the init throws and the error
            // is rethrown.
            createNewKey(context);
            try {
                KeyStore ks = keyStore;
                // Both branches decrypt the same way; from API 28 the private key is fetched with
                // getKey, and below that with getEntry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PrivateKey p = (PrivateKey) ks.getKey(aliasV1, null);
                    Cipher instance = Cipher.getInstance(new String(Base64.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc=", 0)));
                    instance.init(2, p);
                    str2 = new String(instance.doFinal(Base64.decode(str, 0)));
                } else {
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) ks.getEntry(aliasV1, null)).getPrivateKey();
                    Cipher instance2 = Cipher.getInstance(new String(Base64.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc=", 0)));
                    instance2.init(2, privateKey);
                    str2 = new String(instance2.doFinal(Base64.decode(str, 0)));
                }
            }catch (Exception e) {
                log.error("", e);
                throw sneakyThrow(e);
            }
        }

        return str2;
    }

    /**
     * Does nothing when aliasV2 already exists, so the string encrypt and decrypt methods can call
     * it on every use. Errors are only logged. A failed generation therefore shows up later, when
     * the caller's lookup of aliasV2 fails.
     */
    public void createNewKey(Context context) {
        try {
            KeyStore ks = keyStore;
            if (!ks.containsAlias(aliasV2)) {
                log.debug(aliasV2, "createNewKey. alias: {}");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    log.debug(aliasV2, "createNewKey. alias: {} with AndroidVersion >= M");
                    KeyGenerator instance = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    SecurityProviderInit.ensureInstalled();
                    KeyGenParameterSpec.Builder aesBuilder = KeyGenSpecs.aesBuilder(aliasV2);
                    // The key permits GCM and CTR block modes with no padding or PKCS7 padding;
                    // encryptByDeviceKey and decryptByDeviceKey pass a GCMParameterSpec to this
                    // key.
                    instance.init(KeyGenSpecs.configureAesBlock(aesBuilder.setBlockModes(new String[]{"GCM", "CTR"})
                            .setEncryptionPaddings(new String[]{"NoPadding", "PKCS7Padding"}))
                            .build());
                    instance.generateKey();
                    log.debug(aliasV2,"createNewKey. alias: {} with AndroidVersion >= M done.");
                }else{
                    log.debug(aliasV2,"createNewKey. alias: {} with AndroidVersion < M");
                    Calendar instance2 = Calendar.getInstance();
                    Date time = instance2.getTime();
                    // Field 1 is Calendar.YEAR, so the self-signed certificate is valid from now
                    // until 50 years ahead.
                    instance2.add(1, 50);
                    Date time2 = instance2.getTime();
                    KeyPairGenerator instance3 = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                    KeyPairGeneratorSpec.Builder subject = new KeyPairGeneratorSpec.Builder(context).setAlias(aliasV2)
                            .setSubject(new X500Principal("CN=" + aliasV2+ ", O=Example Org"))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(time)
                            .setEndDate(time2);
                    // A 2048-bit modulus caps how many bytes one doFinal call can seal below API
                    // 23.
                    subject.setKeySize(2048);
                    instance3.initialize(subject.build());
                    instance3.generateKeyPair();
                    log.debug(aliasV2,"createNewKey. alias: {} with AndroidVersion < M done.");
                }
            }
        }catch (Exception e){
            log.error("", e);
        }
    }

    /**
     * Returns the public key from the certificate stored under a caller's label. A reserved
     * device-bound label gives error 5005, an absent label gives 5060, and any other exception is
     * logged and becomes 5060. Every CryptoException leaves through sneakyThrow.
     */
    public PublicKey getPublicKey(String keyLabel) throws CryptoException {

        try {
            KeyStore ks = keyStore;

            if (isKeyLabelValid(keyLabel)) {
                if (ks.containsAlias(keyLabel)) {
                    return ks.getCertificate(keyLabel).getPublicKey();
                } else {
                    log.warn("key already exist");
                    throw new CryptoException(String.valueOf(5060));
                }
            } else {
                log.warn("key label invalid");
                throw new CryptoException(String.valueOf(5005));
            }
        } catch (CryptoException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            log.error("", e);
            throw sneakyThrow(new CryptoException(String.valueOf(5060)));
        }
    }

    /**
     * Creates a P-256 EC signing key under a new label. The public key is returned only if the
     * private key lies inside secure hardware. Otherwise the new entry is deleted and error 3109
     * is thrown, the same code as for API levels below 24. An existing label gives 5101, a
     * reserved label gives 5005, and any other exception gives 5077.
     */
    public PublicKey generateEccCertKey(String keyLabel, boolean isBio) throws CryptoException {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            log.warn("generateEccCertKeyCompat error: os version below 24");
            throw sneakyThrow(new CryptoException(String.valueOf(3109)));
        }
        try {
            KeyStore ks = keyStore;
            log.debug("do generateEccCertKey[{}] isBio: {}.", keyLabel, isBio);

            if (isKeyLabelValid(keyLabel)) {
                if (ks.containsAlias(keyLabel)) {
                    log.warn("key already exist");
                    throw new CryptoException(String.valueOf(5101));
                }

                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                SecurityProviderInit.ensureInstalled();
                generator.initialize(KeyGenSpecs.eccBuilder(keyLabel)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                        .setUserAuthenticationRequired(isBio)
                        .build());
                KeyPair kp = generator.generateKeyPair();

                // getKeyInfo returns null when it fails, so this call then throws a
                // NullPointerException, which the generic catch turns into 5077.
                if(getKeyInfo(kp.getPrivate()).isInsideSecureHardware()){ // HW
                    return kp.getPublic();
                }

                deleteCertKey(keyLabel);
                log.warn("device does not have hardware-backend support");
                throw new CryptoException(String.valueOf(3109));
            } else {
                log.warn("key label invalid");
                throw new CryptoException(String.valueOf(5005));
            }
        } catch (CryptoException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            log.error("", e);
            throw sneakyThrow(new CryptoException(String.valueOf(5077)));
        }
    }

    /**
     * Asks an AndroidKeyStore KeyFactory for the key's KeyInfo and returns null on any exception.
     */
    public static KeyInfo getKeyInfo(PrivateKey key) {
        KeyInfo keyInfo;
        try {
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            return factory.getKeySpec(key, KeyInfo.class);
        } catch (Exception e) {
            keyInfo = null;
        }
        return keyInfo;
    }

    /**
     * Removes a certificate key if it is present, and does nothing for an absent label. All
     * errors, including the 5005 raised for a reserved label, are caught and only logged, so
     * callers see no failure.
     */
    public void deleteCertKey(String keyLabel) {

        KeyStore ks = keyStore;

        try {
            log.debug(keyLabel, "do deleteCertKey[{}].");
            // check key exist
            if (isKeyLabelValid(keyLabel)) {
                if (ks.containsAlias(keyLabel)) {
                    ks.deleteEntry(keyLabel);
                }
            } else {
                log.warn("key label invalid");
                throw new CryptoException(String.valueOf(5005));
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    // Labels reserved for the device-bound keys are not valid for certificate keys.
    public static boolean isKeyLabelValid(String keyLabel) {
        log.debug(keyLabel,"do isKeyLabelValid[{}].");
        String[] arrayOfString = aliases;
        for (String aliase : arrayOfString) {
            if (TextUtils.equals(aliase, keyLabel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a map holding the initialised Signature under "signature" and the key's
     * user-authentication flag under "isUserAuthenticationRequired". The Signature is meant for
     * signData. A reserved label gives 5005 and a missing key gives 5060.
     */
    public HashMap prepareSignature(long signAlgo, String key) throws CryptoException {
        KeyStore ks = keyStore;
        try {
            log.debug(key,"do prepareSignature[{}].");
            // check key exist
            if (isKeyLabelValid(key)) {
                if (ks.containsAlias(key)) {
                    String algo;
                    // Bit 8192 (0x2000) alone picks the digest, and no other bit of signAlgo is
                    // read. Example: signAlgo 8193 has the bit set and gives SHA256withECDSA,
                    // while signAlgo 1 gives SHA1withECDSA.
                    if((signAlgo & 8192) == 8192) {
                        algo = "SHA256withECDSA";
                    } else {
                        algo = "SHA1withECDSA";
                    }

                    Signature sig = Signature.getInstance(algo);
                    KeyInfo keyInfo;

                    PrivateKey key2 = (PrivateKey) ks.getKey(key, null);
                    // initSign runs here, so a key the keystore has permanently invalidated throws
                    // KeyPermanentlyInvalidatedException at this call.
                    sig.initSign(key2);
                    keyInfo = getKeyInfo(key2);

                    boolean isBiometric =  keyInfo.isUserAuthenticationRequired();
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("signature", sig);
                    result.put("isUserAuthenticationRequired", isBiometric);
                    return result;
                } else {
                    log.warn("key not found");
                    throw new CryptoException(String.valueOf(5060));
                }
            } else {
                log.warn("key label invalid");
                throw new CryptoException(String.valueOf(5005));
            }
        } catch (CryptoException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            log.error("", e);
            // Only permanent key invalidation gets its own code, 5075; every other failure,
            // including a null KeyInfo, becomes 5061.
            if (e instanceof KeyPermanentlyInvalidatedException) { // check key invalid
                throw sneakyThrow(new CryptoException(String.valueOf(5075)));
            } else {
                throw sneakyThrow(new CryptoException(String.valueOf(5061)));
            }
        }
    }

    /**
     * Takes a Signature from prepareSignature. If its key requires user authentication, sign fails
     * until the user has authenticated, and any failure becomes error 5061.
     */
    public static byte[] signData(Signature sig, byte[] data) throws CryptoException {
        try {
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            log.error("", e);
            throw new CryptoException(String.valueOf(5061));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
