/*
 * Stand-in for com.welnotix.TWCANamingMembers, whose work is done by the native library
 * "namingmenbers" (libnamingmenbers.so), which can't be had. That library holds the app's secret
 * (the truststore password R.raw.beepay is made with, the password of the encrypted databases) and
 * seals short values (doC1/doC2). Here the secret is a setting, decoded from nothing:
 *   - the system property "twca.naming.m2", or, if it is not set,
 *   - the default DEFAULT_M2 below (the truststore of this machine is made with it:
 *     scripts/make-truststore.sh beepay-local-m2).
 * doC1/doC2 seal with AES-256-GCM under a key derived from that secret (HMAC-SHA256), output
 * IV (12 bytes) + ciphertext + tag. Only the members the app calls.
 */
package com.welnotix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TWCANamingMembers {
    public static final String M2_PROPERTY = "twca.naming.m2";
    public static final String DEFAULT_M2 = "beepay-local-m2";
    private static final SecureRandom RANDOM = new SecureRandom();

    private String m2;

    /** Reads the secret from its setting (the real one loads the native library). */
    public final synchronized void load() {
        this.m2 = System.getProperty(M2_PROPERTY, DEFAULT_M2);
    }

    /** The secret: the truststore and database password. */
    public final synchronized String getM2() {
        if (this.m2 == null) {
            load();
        }
        return this.m2;
    }

    /** Seals the bytes. */
    public final byte[] doC1(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sealKey(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    /** Opens what doC1 sealed; anything else fails. */
    public final byte[] doC2(byte[] sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.length < 12 + 16) {
            throw new GeneralSecurityException("invalid sealed data");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sealKey(), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    private SecretKeySpec sealKey() throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(getM2().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal("TWCANamingMembers.doC".getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
