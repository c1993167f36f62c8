package device.keys;



import java.security.Signature;
import java.security.SignatureException;
import java.util.concurrent.Callable;

import crypto.CryptoException;

public final class TaskCallable implements Callable {
   public final int taskType;
   public final Object state2;
   public final Object state1;

   public TaskCallable(Object state1, int taskType, Object state2) {
      this.taskType = taskType;
      this.state1 = state1;
      this.state2 = state2;
   }

   /**
    * Signing task: state2 holds the per-thread signers and state1 the bytes to sign.
    */
   public TaskCallable(CipherThreadLocal signatures, byte[] data) {
      this.taskType = 0;
      this.state2 = signatures;
      this.state1 = data;
   }

   @Override
   public final Object call() throws SignatureException, CryptoException {
      // Type 0 signs.
      switch(this.taskType) {
      case 0:
         Signature signature;
         try {
            signature = (Signature)((CipherThreadLocal)this.state2).get();
         } catch (RuntimeException e) {
            // Unwrap crypto failures raised while creating the thread's signature.
            if (e.getCause() != null && e.getCause() instanceof CryptoException) {
               throw (CryptoException)e.getCause();
            }

            throw e;
         }

         // The signer belongs to this thread, so update and sign cannot mix with another task's
         // data.
         signature.update((byte[])this.state1);
         return signature.sign();
      default:
         throw new IllegalStateException("unknown task type " + this.taskType);
      }
   }
}
