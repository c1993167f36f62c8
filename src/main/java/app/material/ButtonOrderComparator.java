package app.material;

/* first-commit code kept out of the compile: it needs library internals with no public API
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;
*/

/**
 * Orders by q, then by pressed state, then by position in the group; for booleans false sorts
 * before true.
 */
/* first-commit code kept out of the compile: it needs library internals with no public API
public final class ButtonOrderComparator implements Comparator<MaterialButton> {
    public final MaterialButtonToggleGroup toggleGroup;

    public ButtonOrderComparator(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this.toggleGroup = materialButtonToggleGroup;
    }

    @Override
    public final int compare(MaterialButton materialButton, MaterialButton materialButton2) {
        MaterialButton materialButton3 = materialButton;
        MaterialButton materialButton4 = materialButton2;
        int compareTo = Boolean.valueOf(materialButton3.q).compareTo(Boolean.valueOf(materialButton4.q));
        if (compareTo != 0) {
            return compareTo;
        }
        int compareTo2 = Boolean.valueOf(materialButton3.isPressed()).compareTo(Boolean.valueOf(materialButton4.isPressed()));
        if (compareTo2 != 0) {
            return compareTo2;
        }
        // The child index breaks ties, so two distinct children never compare equal.
        ViewGroup group = this.toggleGroup;
        return Integer.valueOf(group.indexOfChild(materialButton3)).compareTo(Integer.valueOf(group.indexOfChild(materialButton4)));
    }
}
*/
