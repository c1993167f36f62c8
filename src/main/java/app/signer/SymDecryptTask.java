/*
 * Decrypts Base64 cipher text with a caller-supplied hex key and IV and returns the plain text as
 * Base64. execute normalises the three inputs, checks that they are present and checks their hex
 * lengths. The key spec and cipher are built from algorithm names kept Base64-encoded and decoded
 * at runtime, with the shared CryptoUtils provider. The result is sent under strPlainText, and
 * failures inside the cipher step are rethrown as CryptoException.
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

public final class SymDecryptTask extends SignTask {

    public final CertSelector controller;
    public final String cipher;
    public final String iv;
    public final String key;

    public SymDecryptTask(CertSelector certSelector, JsonEventCallback jsonEventCallback,
                          String cipherText, String iv, String key) {
        super(certSelector, jsonEventCallback);
        controller = certSelector;
        this.cipher = cipherText;
        this.iv = iv;
        this.key = key;
    }

    @Override
    public final void execute() throws CryptoException {
        // The log writes the cipher text and IV but leaves the key out.
        CertSelector.LOG.debugArgs("symDecrypt, cipher: {}, iv: {}", cipher, iv);
        String cipherText = controller.nullToEmpty(this.cipher);
        String key = controller.nullToEmpty(this.key);
        String iv = controller.nullToEmpty(this.iv);
        if (TextUtils.isEmpty(cipherText) || TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        // key and iv come as hex: 24-byte key, 8-byte iv
        if (key.length() != 48 || iv.length() != 16) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        // This decode runs outside the try, so malformed Base64 surfaces as
        // IllegalArgumentException rather than CryptoException.
        byte[] msg = Base64.decode(cipherText, Base64.DEFAULT);
        byte[] keyBytes = CharTable.hexToBytes(key);
        byte[] ivBytes = CharTable.hexToBytes(iv);
        byte[] plainText;
        try {
            SecretKeySpec spec = new SecretKeySpec(keyBytes, new String(Base64.decode("REVTZWRl", 0)));
            Cipher desCipher = Cipher.getInstance(new String(Base64.decode("REVTZWRlL0NCQy9QS0NTNVBhZGRpbmc=", 0)),
                    CryptoUtils.provider);
            desCipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(ivBytes));
            // The whole buffer is processed in one call. Exceptions from getInstance, init and
            // doFinal are all wrapped as CryptoException.
            plainText = desCipher.doFinal(msg, 0, msg.length);
        } catch (Exception e) {
            throw new CryptoException("doDesDec error", e);
        }

        // After a successful decryption, the decoded key and IV bytes are overwritten with zeros.
        Arrays.fill(keyBytes, (byte) 0);
        Arrays.fill(ivBytes, (byte) 0);

        Map<String, Object> map = new HashMap<>();
        // Flag 2 is Base64.NO_WRAP, so the plain text goes back as a single Base64 line.
        map.put("strPlainText", android.util.Base64.encodeToString(plainText, 2));
        selector.resultMapper.sendResult(reporter, ResultCode.OK, map);
    }
}
