/*
 * Parcelable creator for MessengerParcelable that rebuilds it from the single strong binder
 * written by writeToParcel; newArray only allocates an empty typed array.
 */
package ipc.messenger;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      IBinder binder = parcel.readStrongBinder();
      return new MessengerParcelable(binder);
   }

   @Override
   public final Object[] newArray(int size) {
      return new MessengerParcelable[size];
   }
}
