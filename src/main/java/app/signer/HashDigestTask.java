/*
 * Hashes a text and returns the digest in Base64. execute converts the text to bytes with
 * CharTable, maps the flags to one of four digest choices and computes the hash. It posts the
 * result with ResultCode.OK under the key "hash", directly to the selector's resultMapper rather
 * than through succeed. An empty or null text is reported as INVALID_PARAM. A digest error in
 * cases 0 and 3 is thrown as CryptoException, which @SneakyThrows lets leave execute undeclared.
 */
package app.signer;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;

import lombok.SneakyThrows;
import crypto.CryptoException;
import crypto.CryptoUtils;
import util.IntUtils;
import codec.CharTable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class HashDigestTask extends SignTask {
    public final String plainText;
    public final long flags;
    public final CertSelector service;
    public HashDigestTask(CertSelector service, JsonEventCallback callback, long flags, String plainText) {
        super(service, callback);
        this.service = service;
        this.flags = flags;
        this.plainText = plainText;
    }

    @Override
    @SneakyThrows
    public final void execute() {
        CertSelector.LOG.debug(
                "hash, flags: {}, plainText: {}",
                this.flags, this.plainText);
        String plainText_ = CertSelector.nullToEmpty(this.plainText);
        if (TextUtils.isEmpty(plainText_)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        byte[] plainBytes = CharTable.toBytes(plainText_);

        // The cast keeps only the low 32 bits, so flags 0x100000003 becomes mode 3.
        int mode = (int) this.flags;
        // flags that match no algorithm fall back to the second one
        int algorithm = 2;
        // mode is kept only when it equals one of the values from IntUtils.valuesOf(4). The switch
        // then branches on that value's ordinal.
        for (int candidate : IntUtils.valuesOf(4)) {
            if (candidate == mode) {
                algorithm = candidate;
                break;
            }
        }
        byte[] hash;
        switch (IntUtils.ordinalOf(algorithm)) {
            case 0:
                // reading the provider makes sure the crypto helper is initialised
                BouncyCastleProvider md5Provider = CryptoUtils.provider;
                try {
                    // The algorithm name is Base64-decoded before MessageDigest.getInstance looks
                    // it up.
                    byte[] algorithmName = Base64.decode("TUQ1", 0);
                    hash = MessageDigest.getInstance(new String(algorithmName)).digest(plainBytes);
                } catch (Exception e) {
                    throw new CryptoException("doSha1 error", e);
                }
                break;

            // Ordinal 1 and any unexpected ordinal share the SHA-1 helper.
            case 1:
            default:
                hash = CryptoUtils.digestSha1(plainBytes);
                break;

            case 2:
                hash = CryptoUtils.digestSha256(plainBytes);
                break;

            case 3:
                BouncyCastleProvider provider = CryptoUtils.provider;
                try {
                    hash = MessageDigest.getInstance("SHA512").digest(plainBytes);
                } catch (Exception e) {
                    throw new CryptoException("doSha256 error", e);
                }
                break;
        }

        HashMap r = new HashMap<>();
        // NO_WRAP keeps the Base64 text on one line, with no trailing newline.
        r.put("hash", Base64.encodeToString(hash, Base64.NO_WRAP));
        this.selector.resultMapper.postResult(reporter, ResultCode.OK, r);
    }
}
