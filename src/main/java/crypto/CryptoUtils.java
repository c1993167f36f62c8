/*
 * Static helpers that wrap JCA calls and turn GeneralSecurityException or IOException into
 * CryptoException; seal alone lets GeneralSecurityException through to its callers. Both encrypt
 * methods build their output with seal, as 12 IV bytes followed by the ciphertext and a 16-byte
 * GCM tag, which is the layout decrypt reads. Every hash helper ends in digest(String, byte[]).
 * deriveKey yields 32 bytes that fit the AES key of encrypt and decrypt.
 */
package crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The app's crypto helpers: SHA-256 digests, AES-256-GCM sealing (12-byte IV followed by the
 * ciphertext and tag), key derivation (HMAC-SHA256) and DER normalizing.
 */
public final class CryptoUtils {
    /**
     * One SecureRandom, built with the class, supplies every random IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** SHA-256 of the bytes. */
    public static byte[] digest(byte[] data) throws CryptoException {
        return digest("SHA-256", data);
    }

    /** The bytes' digest under the algorithm. */
    public static byte[] digest(String algorithm, byte[] data) throws CryptoException {
        try {
            // An unknown algorithm name raises NoSuchAlgorithmException, a
            // GeneralSecurityException, and so it surfaces as CryptoException naming the
            // algorithm.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(algorithm + " digest error", e);
        }
    }

    /** SHA-256 of the bytes (the certificate fingerprint). */
    public static byte[] hashBytes(byte[] data) throws CryptoException {
        return digest(data);
    }

    /** SHA-256 of the text's UTF-8 bytes. */
    public static byte[] digest(String text) throws CryptoException {
        // A null text throws NullPointerException, not CryptoException.
        return digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Seals plain under a 16/24/32-byte AES key; the output is IV (12 bytes) + ciphertext + tag. */
    public static byte[] encrypt(byte[] key, byte[] plain) throws CryptoException {
        try {
            // A fresh random IV per call means sealing the same data twice gives different output.
            // A key that is not 16, 24 or 32 bytes fails in init and becomes CryptoException.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            return seal(key, iv, plain);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("encrypt error", e);
        }
    }

    /** Seals plain under key with the 12-byte iv; the output is iv + ciphertext + tag. */
    public static byte[] seal(byte[] key, byte[] iv, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length makes doFinal append a 16-byte tag, so body holds plain.length + 16
        // bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plain);
        // copyOf pads the IV copy with zeros up to the full length, and the body then fills the
        // rest: a 5-byte plain gives 12 + 5 + 16 = 33 bytes.
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    /**
     * Seals the text's UTF-8 bytes under key deterministically: the IV is the first 12 bytes of
     * HMAC-SHA256(key, text), so the same text and key always give the same output (it serves to
     * derive key passwords). decrypt opens it like any other sealed data.
     */
    public static byte[] encrypt(String text, byte[] key) throws CryptoException {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Only the first 12 of the 32 MAC bytes form the IV, and the same key serves as the
            // MAC key and as the AES key.
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), 12);
            return seal(key, iv, plain);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("encrypt error", e);
        }
    }

    /** Opens what encrypt sealed and returns it as UTF-8 text; a wrong key throws. */
    public static String decrypt(byte[] key, byte[] sealed) throws CryptoException {
        // 28 bytes is the least a sealed value can have: 12 IV bytes plus the 16-byte tag of an
        // empty plain text. Null or shorter input is refused before any cipher work.
        if (sealed == null || sealed.length < 12 + 16) {
            throw new CryptoException("invalid cipher data");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read in place from the first 12 bytes and doFinal gets the rest, so
            // nothing is copied. A wrong key or any changed byte fails the tag check with
            // AEADBadTagException, a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            // Bytes that are not valid UTF-8 are replaced rather than rejected, so the result
            // comes back exactly only for data that was sealed from text.
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("decrypt error", e);
        }
    }

    /** A 32-byte key: HMAC-SHA256 keyed with secret over the seed's UTF-8 bytes. */
    public static byte[] deriveKey(String secret, String seed) throws CryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The output is always 32 bytes, whatever the lengths of secret and seed.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(seed.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new CryptoException("derive key error", e);
        }
    }

    /** Re-encodes ASN.1 (BER or DER) bytes as DER. */
    public static byte[] normalize(byte[] encoded) throws CryptoException {
        try {
            // fromByteArray parses one ASN.1 object, and malformed bytes raise IOException. DER
            // allows one encoding per value, so two BER encodings of the same value give equal
            // bytes after this.
            return ASN1Primitive.fromByteArray(encoded).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CryptoException("normalize error", e);
        }
    }

    /** The BouncyCastle provider for the algorithms that the platform's providers may lack. */
    public static final org.bouncycastle.jce.provider.BouncyCastleProvider provider = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    /** SHA-1 of the bytes. */
    public static byte[] digestSha1(byte[] data) throws CryptoException {
        return digest("SHA-1", data);
    }

    /** SHA-256 of the bytes. */
    public static byte[] digestSha256(byte[] data) throws CryptoException {
        return digest(data);
    }
}
