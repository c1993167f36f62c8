package compat;

/* first-commit code kept out of the compile: it needs library internals with no public API
import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import com.google.android.gms.internal.measurement.J3;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ActionModeImpl extends modes.ActionModeBase implements menus.MenuCallback {

  public final Context context;
  public final menus.ActionMenu menu;
  public J3 callback;
  public WeakReference customView;
  public final ActionBarImpl owner;

  public ActionModeImpl(ActionBarImpl owner, Context context, J3 callback) {
    this.owner = owner;
    this.context = context;
    this.callback = callback;
    menus.ActionMenu menu = new menus.ActionMenu(context);
    menu.menuType = 1;
    this.menu = menu;
    menu.callback = (menus.MenuCallback) this;
  }

  @Override
  public final View getCustomView() {
    Reference ref = this.customView;
    return null != ref ? (View) ref.get() : null;
  }

  @Override
  public final void finish() {
    ActionBarImpl app = this.owner;
    if (app.actionMode == this) {
      boolean hiddenBeforeEnd = app.hiddenBeforeEnd;
      if (hiddenBeforeEnd) {
        // the callback is notified once the hide animation has ended
        app.pendingMode = (modes.ActionModeBase) this;
        app.pendingCallback = this.callback;
      } else {
        this.callback.f(this);
      }

      this.callback = null;
      app.animateToMode(false);
      ActionBarContextView contextView = app.contextView;
      if (contextView.l == null) {
        contextView.e();
      }

      app.overlayLayout.setHideOnContentScrollEnabled(app.hideOnContentScroll);
      app.actionMode = null;
    }
  }

  @Override
  public final void onModeChange(menus.ActionMenu menu) {
    if (null != this.callback) {
      this.invalidate();
      widgets.OverflowPresenter popup = this.owner.contextView.d;
      if (null != popup) {
        popup.showOverflow();
        return;
      }
    }
  }

  @Override
  public final boolean onItemSelected(menus.ActionMenu menu, MenuItem item) {
    return null != this.callback
        ? ((shared.ModeItemHandler) this.callback.b_2).onItemClicked(this, item)
          : false;
  }

  @Override
  public final menus.ActionMenu getMenu() {
    return this.menu;
  }

  @Override
  public final MenuInflater getMenuInflater() {
    return new modes.ModeMenuInflater(this.context);
  }

  @Override
  public final CharSequence getSubtitle() {
    return this.owner.contextView.getSubtitle();
  }

  @Override
  public final CharSequence getTitle() {
    return this.owner.contextView.getTitle();
  }

  @Override
  public final void invalidate() {
    if (this.owner.actionMode == this) {
      this.menu.suspendUpdates();

      try {
        this.callback.g(this, this.menu);
        return;
      } finally {
        this.menu.resumeUpdates();
      }
    }
  }

  @Override
  public final boolean isTitleOptional() {
    return this.owner.contextView.v;
  }

  @Override
  public final void setCustomView(View view) {
    this.owner.contextView.setCustomView(view);
    this.customView = new WeakReference(view);
  }

  @Override
  public final void setSubtitleRes(int resId) {
    this.setSubtitle(this.owner.context.getResources().getString(resId));
  }

  @Override
  public final void setSubtitle(CharSequence subtitle) {
    this.owner.contextView.setSubtitle(subtitle);
  }

  @Override
  public final void setTitleRes(int resId) {
    this.setTitle(this.owner.context.getResources().getString(resId));
  }

  @Override
  public final void setTitle(CharSequence title) {
    this.owner.contextView.setTitle(title);
  }

  @Override
  public final void setTitleOptionalHint(boolean titleOptional) {
    this.titleOptionalHint = titleOptional;
    this.owner.contextView.setTitleOptional(titleOptional);
  }
}
*/
