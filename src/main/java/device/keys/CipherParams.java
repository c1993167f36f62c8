package device.keys;

import app.signer.CallbackAdapter;

public final class CipherParams {
   /** The PKCS#7 signature leaves the signed data out (a detached signature). */
   public boolean detached;
   public int mode;
   /** The TWCA library hash type (setHashType) matching mode: 0 SHA-1, 1 SHA-256. */
   public int hashAlgorithm = 1;

   /**
    * Wraps new params with mode 1 in an adapter; detached stays false.
    */
   public static CallbackAdapter createDefault() {
      CallbackAdapter adapter = new CallbackAdapter(5);
      CipherParams params = new CipherParams();
      params.mode = 1;
      adapter.target = params;
      return adapter;
   }
}
