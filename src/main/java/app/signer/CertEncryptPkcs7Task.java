/*
 * Encrypts a caller's text for one certificate holder as CMS enveloped data and reports the Base64
 * result. execute passes both inputs through the selector's nullToEmpty and rejects empty ones
 * with INVALID_PARAM. It then parses the Base64 DER certificate and builds a triple-DES CBC
 * content encryptor and a key-transport recipient for that certificate, both from the shared
 * CryptoUtils provider. Library failures are wrapped as CryptoException, and success is sent
 * through the selector's result mapper under strCipher.
 */
package app.signer;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import crypto.CryptoUtils;
import device.keys.CertSigner;
import crypto.CryptoException;
import codec.CharTable;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;

public final class CertEncryptPkcs7Task extends SignTask {

    public final CertSelector controller;
    public final String plainText;
    public final String certificate;

    public CertEncryptPkcs7Task(CertSelector certSelector, JsonEventCallback jsonEventCallback,
                                String plainText, String certificate) {
        super(certSelector, jsonEventCallback);
        controller = certSelector;
        this.plainText = plainText;
        this.certificate = certificate;
    }

    @Override
    public final void execute() throws CryptoException {
        // The plain text is masked in the log, and only the certificate string is written out.
        CertSelector.LOG.debugArgs("certEncryptPkcs7, plainText: {}, cert: {}", "***", certificate);
        String plainText = controller.nullToEmpty(this.plainText);
        String certificate = controller.nullToEmpty(this.certificate);
        if (TextUtils.isEmpty(plainText) || TextUtils.isEmpty(certificate)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        // The text is converted to bytes through CharTable, and these are the exact bytes the
        // recipient gets back on decryption.
        byte[] data = CharTable.toBytes(plainText);
        String strPkcs7;
        try {
            // parseCertificate can return null instead of throwing. The check below raises
            // CryptoException for that case, and it propagates because the catch does not list
            // CryptoException.
            X509Certificate x509 = CertSigner.parseCertificate(Base64.decode(certificate, Base64.DEFAULT));
            if (x509 == null) {
                throw new CryptoException("certificate unavailable");
            }
            CMSProcessableByteArray content = new CMSProcessableByteArray(data);
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            JceCMSContentEncryptorBuilder builder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
            BouncyCastleProvider providerHolder = CryptoUtils.provider;
            OutputEncryptor encryptor = builder.setProvider(providerHolder).build();
            // Only this one recipient is added, so only the holder of this certificate's private
            // key can unwrap the content key.
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509)
                    .setProvider(providerHolder));
            // NO_WRAP keeps the Base64 output on one line with no newlines.
            strPkcs7 = Base64.encodeToString(generator.generate(content, encryptor).getEncoded(), Base64.NO_WRAP);
        } catch (CMSException | CertificateEncodingException | IOException e) {
            throw new CryptoException("P7 encryption error", e);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("strCipher", strPkcs7);
        selector.resultMapper.sendResult(reporter, ResultCode.OK, map);
    }
}
