/*
 * A Callable that signs one data item into a PKCS#7 structure through
 * CertSigner.buildPkcs7Signature. It uses the ContentSigner that signers holds for the calling
 * thread, so tasks run on a pool reuse their worker's own signer instead of sharing one. The
 * certificate and params are passed in with each task.
 */
package signing;

import crypto.CryptoException;
import device.keys.CertSigner;
import device.keys.CipherParams;
import device.keys.CipherThreadLocal;

import java.util.concurrent.Callable;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;

/**
 * One item of a parallel PKCS#7 batch: signs data with this thread's ContentSigner (a
 * CipherThreadLocal of mode 1) into a DER SignedData.
 */
public final class Pkcs7Task implements Callable<byte[]> {
    public final CipherThreadLocal signers;
    public final X509CertificateHolder cert;
    public final byte[] data;
    public final CipherParams params;

    public Pkcs7Task(CipherThreadLocal signers, X509CertificateHolder cert, byte[] data, CipherParams params) {
        this.signers = signers;
        this.cert = cert;
        this.data = data;
        this.params = params;
    }

    @Override
    public final byte[] call() throws CryptoException {
        ContentSigner signer;
        try {
            // get() can build the signer on a thread's first call, and a failure while building it
            // arrives here as a RuntimeException.
            signer = (ContentSigner) signers.get();
        } catch (RuntimeException e) {
            // Unwrap crypto failures raised while creating the thread's signer.
            if (e.getCause() instanceof CryptoException) {
                // Rethrowing the cause means callers reading the Future see a CryptoException
                // inside the ExecutionException, like any other signing failure.
                throw (CryptoException) e.getCause();
            }
            // Any other runtime failure is rethrown as it is.
            throw e;
        }
        return CertSigner.buildPkcs7Signature(signer, cert, data, params);
    }
}
