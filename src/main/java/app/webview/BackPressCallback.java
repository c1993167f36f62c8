/*
 * While enabled, this callback consumes back presses and does nothing with them.
 */
package app.webview;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {

  public BackPressCallback(boolean enabled) {
    super(enabled);
  }

  @Override
  public void handleOnBackPressed() {
    // back presses are ignored
  }
}
