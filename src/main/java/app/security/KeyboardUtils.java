/*
 * Hides the soft keyboard for the focused view under root, and does nothing when no input method
 * service or no focused view is found.
 */
package app.security;

import logging.Logger2;
import logging.LoggerFactory;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvovan.beepay.MainActivity;

public abstract class KeyboardUtils {

    public static final Logger2 log = LoggerFactory.getLogger(KeyboardUtils.class);

    /**
     * cFragment is only used to look up the input method service; the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Context cFragment, View root){
        log.info(root, "clearSoftInput, root view: {}");
        InputMethodManager imm = (InputMethodManager) cFragment.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = root.findFocus();
        log.info(currentFocus,"clearSoftInput, current focus: {}");

        if (imm != null && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }
}
