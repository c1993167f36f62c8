/*
 * Encrypts caller text with a hex key and IV and returns the cipher text as single-line Base64,
 * the reverse of SymDecryptTask. The inputs are normalised with nullToEmpty, must be non-empty and
 * must have the expected hex lengths. The text is turned into bytes with CharTable, and the
 * algorithm and transformation names come from Base64 strings decoded at runtime, used with the
 * shared CryptoUtils provider.
 */
package app.signer;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.CryptoException;
import crypto.CryptoUtils;
import codec.CharTable;

public final class SymEncryptTask extends SignTask {

    public final CertSelector controller;
    public final String plainText;
    public final String iv;
    public final String key;

    public SymEncryptTask(CertSelector certSelector, JsonEventCallback jsonEventCallback,
                          String plainText, String iv, String key) {
        super(certSelector, jsonEventCallback);
        controller = certSelector;
        this.plainText = plainText;
        this.iv = iv;
        this.key = key;
    }

    @Override
    public final void execute() throws CryptoException {
        // The plain text is masked in the log, the IV is written out, and the key is left out.
        CertSelector.LOG.debugArgs("symEncrypt, plainText: {}, iv: {}", "***", iv);
        String plainText = controller.nullToEmpty(this.plainText);
        String key = controller.nullToEmpty(this.key);
        String iv = controller.nullToEmpty(this.iv);
        if (TextUtils.isEmpty(plainText) || TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        // key and iv come as hex: 24-byte key, 8-byte iv
        if (key.length() != 48 || iv.length() != 16) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        // This is the same CharTable conversion that CertEncryptPkcs7Task applies to its plain
        // text.
        byte[] msg = CharTable.toBytes(plainText);
        byte[] keyBytes = CharTable.hexToBytes(key);
        byte[] ivBytes = CharTable.hexToBytes(iv);
        byte[] cipherStr;
        try {
            SecretKeySpec spec = new SecretKeySpec(keyBytes, new String(Base64.decode("REVTZWRl", 0)));
            Cipher cipher = Cipher.getInstance(new String(Base64.decode("REVTZWRlL0NCQy9QS0NTNVBhZGRpbmc=", 0)),
                    CryptoUtils.provider);
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(ivBytes));
            // Any exception from the cipher lookup, init or doFinal is wrapped in CryptoException
            // and propagates out of execute, so no OK result is sent.
            cipherStr = cipher.doFinal(msg, 0, msg.length);
        } catch (Exception e) {
            throw new CryptoException("doAesEnc error", e);
        }

        // After a successful encryption, the decoded key and IV bytes are overwritten with zeros.
        Arrays.fill(keyBytes, (byte) 0);
        Arrays.fill(ivBytes, (byte) 0);

        Map<String, Object> map = new HashMap<>();
        // Flag 2 is Base64.NO_WRAP. The result goes out under strCipher, the same key
        // CertEncryptPkcs7Task uses.
        map.put("strCipher", android.util.Base64.encodeToString(cipherStr, 2));
        selector.resultMapper.sendResult(reporter, ResultCode.OK, map);
    }
}
