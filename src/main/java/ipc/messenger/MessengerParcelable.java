/*
 * A parcelable wrapper around an Android Messenger that marshals only the Messenger's binder. Two
 * wrappers are equal when their binders are equal, and hashCode uses that same binder, so equal
 * wrappers hash alike.
 */
package ipc.messenger;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerParcelable implements Parcelable {
   public static final Parcelable.Creator<MessengerParcelable> CREATOR = new MessengerCreator();

   public final Messenger messenger;

   public MessengerParcelable(IBinder binder) {
      this.messenger = new Messenger(binder);
   }

   @Override
   public final int describeContents() {
      // No file descriptors are written, so no content flags are reported.
      return 0;
   }

   @Override
   public final boolean equals(Object other) {
      if (other != null) {
         try {
            Messenger messenger = this.messenger;
            // getClass only throws NullPointerException for a null messenger; the same pattern
            // recurs in hashCode and writeToParcel.
            messenger.getClass();
            IBinder binder = messenger.getBinder();
            // An argument that is not a MessengerParcelable throws ClassCastException here, and
            // the catch below turns that into false.
            Messenger otherMessenger = ((MessengerParcelable)other).messenger;
            otherMessenger.getClass();
            return binder.equals(otherMessenger.getBinder());
         } catch (ClassCastException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      Messenger messenger = this.messenger;
      messenger.getClass();
      return messenger.getBinder().hashCode();
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      Messenger messenger = this.messenger;
      messenger.getClass();
      parcel.writeStrongBinder(messenger.getBinder());
   }
}
