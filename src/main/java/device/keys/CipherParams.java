package device.keys;

import app.signer.CallbackAdapter;

public final class CipherParams {
   public boolean enabled;
   public int mode;

   /**
    * Wraps new params with mode 1 in an adapter; enabled stays false.
    */
   public static CallbackAdapter createDefault() {
      CallbackAdapter adapter = new CallbackAdapter(5);
      CipherParams params = new CipherParams();
      params.mode = 1;
      adapter.target = params;
      return adapter;
   }
}
