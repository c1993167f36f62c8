/*
 * Fetches an object from the delegate supplier and casts it to the type chosen by kind: 0 gives
 * HashTypeConfigurator, 1 gives DeviceFeatureKeyProvider, and any other value gives TwcaLibHolder.
 * The object then passes ProvisionChecks.checkProvided before it is returned. A kind that does not
 * match what the delegate supplies makes the cast throw ClassCastException.
 */
package device.keys;

import inject.Supplier;

import inject.ProvisionChecks;

public final class CheckedSupplier implements Supplier {
   public final int kind;

   public final TwcaLibFactory factory;

   public final Supplier delegate;

   public CheckedSupplier(TwcaLibFactory factory, Supplier delegate, int kind) {
      this.kind = kind;
      this.factory = factory;
      this.delegate = delegate;
   }

   @Override
   public final Object get() {
      switch(this.kind) {
      case 0:
         HashTypeConfigurator configurator = (HashTypeConfigurator)this.delegate.get();
         // The getClass result is not used; the call only throws NullPointerException when factory
         // is null, and each branch repeats it.
         this.factory.getClass();
         ProvisionChecks.checkProvided(configurator);
         return configurator;
      case 1:
         DeviceFeatureKeyProvider keyProvider = (DeviceFeatureKeyProvider)this.delegate.get();
         this.factory.getClass();
         ProvisionChecks.checkProvided(keyProvider);
         return keyProvider;
      default:
         TwcaLibHolder holder = (TwcaLibHolder)this.delegate.get();
         this.factory.getClass();
         ProvisionChecks.checkProvided(holder);
         return holder;
      }
   }
}
