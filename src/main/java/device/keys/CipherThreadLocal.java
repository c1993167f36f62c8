/*
 * Gives each thread its own signing object, built from one private key and one CipherParams. Mode
 * 0 builds it with CertSigner.createSignature and any other mode with
 * CertSigner.createContentSigner; the object is built on the first get() in each thread.
 */
package device.keys;

import errors.WrappedRuntimeException;

import crypto.CryptoException;

import java.security.PrivateKey;

public final class CipherThreadLocal extends ThreadLocal {
   public final int mode;
   public final PrivateKey privateKey;
   public final CipherParams params;

   public CipherThreadLocal(PrivateKey privateKey, CipherParams params, int mode) {
      this.mode = mode;
      this.privateKey = privateKey;
      this.params = params;
   }

   // Each thread gets its own instance, created according to the mode.
   @Override
   public final Object initialValue() {
      switch (this.mode) {
      case 0:
         try {
            return CertSigner.createSignature(this.privateKey, this.params);
         } catch (CryptoException e) {
            // initialValue cannot throw checked exceptions, so the CryptoException is wrapped;
            // TaskCallable unwraps it again when the cause is a CryptoException.
            throw new WrappedRuntimeException(e);
         }
      default:
         try {
            return CertSigner.createContentSigner(this.privateKey, this.params);
         } catch (CryptoException e) {
            throw new WrappedRuntimeException(e);
         }
      }
   }
}
