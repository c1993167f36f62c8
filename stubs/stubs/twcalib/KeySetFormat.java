/*
 * Stand-in for the key set format of the native library MoblieCrypto (libMoblieCrypto.so, used
 * by com.welnotix.crypto.twcalib), which can't be had. The format here is this stand-in's own:
 *
 *   "TWKS1." + b64(salt) + "." + b64(iv) + "." + b64(sealed PKCS#8 private key) + "." + b64(SPKI)
 *            + "." + b64(certificate DER, empty while none is imported)
 *
 * The private key is sealed with AES-256-GCM under a key derived from the PIN with
 * PBKDF2WithHmacSHA256 (the SPKI is the additional data), so a wrong PIN is refused.
 */
package stubs.twcalib;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeySetFormat {
    public static final String MAGIC = "TWKS1";
    public static final int ITERATIONS = 10000;

    /** An opened key set. */
    public static final class Opened {
        public PrivateKey privateKey;
        public PublicKey publicKey;
        /** DER, or null while no certificate was imported. */
        public byte[] cert;
    }

    /** Thrown for text that is no key set of this format. */
    public static final class FormatException extends GeneralSecurityException {
        public FormatException(String message) {
            super(message);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String seal(PrivateKey privateKey, PublicKey publicKey, byte[] cert, String pin)
            throws GeneralSecurityException {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        byte[] spki = publicKey.getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, iv));
        cipher.updateAAD(spki);
        byte[] sealed = cipher.doFinal(privateKey.getEncoded());
        Base64.Encoder b64 = Base64.getEncoder();
        return MAGIC + "." + b64.encodeToString(salt) + "." + b64.encodeToString(iv) + "."
                + b64.encodeToString(sealed) + "." + b64.encodeToString(spki) + "."
                + (cert == null ? "" : b64.encodeToString(cert));
    }

    /** Reads the public parts only (no PIN needed). */
    public static Opened peek(String keySet) throws GeneralSecurityException {
        String[] parts = split(keySet);
        Opened opened = new Opened();
        byte[] spki = Base64.getDecoder().decode(parts[4]);
        opened.publicKey = KeyFactory.getInstance(algorithmOf(spki)).generatePublic(new X509EncodedKeySpec(spki));
        opened.cert = parts[5].isEmpty() ? null : Base64.getDecoder().decode(parts[5]);
        return opened;
    }

    /**
     * Opens the key set with the PIN. A wrong PIN fails the GCM check and throws
     * javax.crypto.AEADBadTagException.
     */
    public static Opened open(String keySet, String pin) throws GeneralSecurityException {
        String[] parts = split(keySet);
        Base64.Decoder d = Base64.getDecoder();
        byte[] salt = d.decode(parts[1]);
        byte[] iv = d.decode(parts[2]);
        byte[] sealed = d.decode(parts[3]);
        byte[] spki = d.decode(parts[4]);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, iv));
        cipher.updateAAD(spki);
        byte[] pkcs8 = cipher.doFinal(sealed);
        Opened opened = new Opened();
        KeyFactory kf = KeyFactory.getInstance(algorithmOf(spki));
        opened.privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        opened.publicKey = kf.generatePublic(new X509EncodedKeySpec(spki));
        opened.cert = parts[5].isEmpty() ? null : d.decode(parts[5]);
        Arrays.fill(pkcs8, (byte) 0);
        return opened;
    }

    private static String[] split(String keySet) throws FormatException {
        if (keySet == null) {
            throw new FormatException("no key set");
        }
        String[] parts = keySet.trim().split("\\.", -1);
        if (parts.length != 6 || !MAGIC.equals(parts[0])) {
            throw new FormatException("not a key set");
        }
        return parts;
    }

    private static SecretKeySpec pinKey(String pin, byte[] salt) throws GeneralSecurityException {
        char[] chars = (pin == null ? "" : pin).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }

    /** "EC" for an EC SPKI, otherwise "RSA". */
    private static String algorithmOf(byte[] spki) {
        // id-ecPublicKey 1.2.840.10045.2.1
        byte[] ecOid = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02, 0x01};
        for (int i = 0; i + ecOid.length <= Math.min(spki.length, 32); i++) {
            if (Arrays.equals(Arrays.copyOfRange(spki, i, i + ecOid.length), ecOid)) {
                return "EC";
            }
        }
        return "RSA";
    }
}
