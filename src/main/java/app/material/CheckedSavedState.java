package app.material;

import android.os.Parcel;
import android.os.Parcelable;

/* first-commit code kept out of the compile: it needs library internals with no public API
import app.parcel.StateCreator;
*/
import androidx.customview.view.AbsSavedState;

public final class CheckedSavedState extends AbsSavedState {
/* first-commit code kept out of the compile: it needs library internals with no public API
    public static final Parcelable.Creator<CheckedSavedState> CREATOR = new StateCreator(8);
*/
    public boolean checked;

    /**
     * Reads in the same order writeToParcel writes: the super state first, then one int for
     * checked.
     */
    public CheckedSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        if (classLoader == null) {
            CheckedSavedState.class.getClassLoader();
        }
        this.checked = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Stored as 1 or 0; the parcel constructor treats only 1 as checked.
        parcel.writeInt(this.checked ? 1 : 0);
    }

    public CheckedSavedState(Parcelable superState) {
        super(superState);
    }
}
