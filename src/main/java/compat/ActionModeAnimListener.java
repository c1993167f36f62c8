package compat;

/* first-commit code kept out of the compile: it needs library internals with no public API
import viewsupport.ViewInsets;
import viewsupport.ViewSupport;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.gms.internal.measurement.J3;

import java.util.WeakHashMap;

public final class ActionModeAnimListener extends animation.AnimListenerBase {

  public final ActionBarImpl owner;

  public final int mode;

  public ActionModeAnimListener(ActionBarImpl owner, int mode) {
    super(0);
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void onAnimationEnd() {

    ActionBarImpl app = owner;
    switch (mode) {
      case 0:
        // end of the hide animation: reset the views and notify the deferred callback
        if (app.animateContent && app.content != null) {
          app.content.setTranslationY(0);
          app.container.setTranslationY(0);
        }
        app.container.setVisibility(View.GONE);
        app.container.setTransitioning(false);
        app.currentAnimation = null;

        J3 pending = app.pendingCallback;
        if (pending != null) {
          pending.f(app.pendingMode);
          app.pendingMode = null;
          app.pendingCallback = null;
        }

        ActionBarOverlayLayout contentView = app.overlayLayout;
        if (contentView != null) {
          WeakHashMap viewMap = ViewSupport.views;
          ViewInsets.request(contentView);
        }
        return;
      default:
        // end of the show animation
        app.currentAnimation = null;
        app.container.requestLayout();
        return;
    }

  }
}
*/
