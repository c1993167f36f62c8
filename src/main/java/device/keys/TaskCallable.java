package device.keys;

/* first-commit code kept out of the compile: it needs library internals with no public API
import common.ArgumentChecks;
*/

/* first-commit code kept out of the compile: it needs library internals with no public API
import analytics.AnalyticsContext;
import analytics.AnalyticsCore;
import analytics.AnalyticsStorage;
import analytics.AppInstanceRequest;
import analytics.ConsentSettings;
import analytics.ConsentType;
*/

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
/* first-commit code kept out of the compile: it needs library internals with no public API
      // Type 0 signs, type 1 loads from analytics storage by the key in state2, any other type
      // reads the app instance id.
*/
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
/* first-commit code kept out of the compile: it needs library internals with no public API
      case 1:
         AnalyticsContext context = (AnalyticsContext)this.state1;
         context.owner.verifyReady();
         AnalyticsStorage storage = context.owner.storage;
         // Storage must be initialized before load; this check runs after the owner is verified
         // ready.
         AnalyticsCore.checkInitialized(storage);
         return storage.load((String)this.state2);
*/
      default:
/* first-commit code kept out of the compile: it needs library internals with no public API
         AppInstanceRequest request = (AppInstanceRequest)this.state2;
         String appId = request.appId;
         // An empty appId is rejected before any consent lookup.
         ArgumentChecks.checkNotEmpty(appId);
         AnalyticsCore core = (AnalyticsCore)this.state1;
         ConsentSettings settings = core.getConsentSettings(appId);
         ConsentType type = ConsentType.ANALYTICS_STORAGE;
         // Both the stored settings for appId and the consent sent with the request must grant
         // analytics storage; either denial returns null.
         if (settings.isGranted(type) && ConsentSettings.parse(request.consent).isGranted(type)) {
            return core.getAppState(request).getAppInstanceId();
         } else {
            core.getLogger().warn.log("Analytics storage consent denied. Returning null app instance id");
            return null;
         }
*/
         throw new IllegalStateException("unknown task type " + this.taskType);
      }
   }
}
