/*
 * Does the binding ButterKnife.bind performs for MainActivity: it finds the web_view view, throws
 * IllegalStateException if it is missing or not a WebView, then assigns it and reads homeUrl and
 * appName from string resources.
 */
package com.pelvovan.beepay;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;

import util.TextUtil;

public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity_ViewBinding(MainActivity target, View source) {
    View view = source.findViewById(R.id.web_view);
    String unavailable = "<unavailable while editing>";
    if (view == null) {
      // In the layout editor the resource name may not resolve, so a placeholder is used in the
      // message instead.
      String name = !source.isInEditMode() ? source.getContext().getResources().getResourceEntryName(R.id.web_view) : unavailable;
      throw new IllegalStateException(TextUtil.concat("Required view '", name,
          "' with ID 2131296488 for field 'webView' was not found. If this view is optional add '@Nullable' (fields) or '@Optional' (methods) annotation."));
    }
    Object cast;
    try {
      // Class.cast throws ClassCastException when the view is not a WebView; the exception is kept
      // as the cause.
      cast = WebView.class.cast(view);
    } catch (ClassCastException e) {
      String name = !view.isInEditMode() ? view.getContext().getResources().getResourceEntryName(R.id.web_view) : unavailable;
      throw new IllegalStateException(TextUtil.concat("View '", name,
          "' with ID 2131296488 for field 'webView' was of the wrong type. See cause for more info."), e);
    }
    target.webView = (WebView) cast;
    Context context = source.getContext();
    Resources res = context.getResources();
    target.homeUrl = res.getString(R.string.home_url);
    target.appName = res.getString(R.string.app_name);
  }

  @Override
  public void unbind() {
  }
}
