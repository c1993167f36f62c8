/*
 * Fragment that starts WebviewActivity with its url and removes itself once that activity returns.
 * The controller field must be set before onCreate. Without it the fragment removes itself at once
 * and starts no activity. When a result with request code 1 arrives, it dispatches a
 * DispatchRunnable built from code 29 and itself, and only then removes itself.
 */
package app.webview;

import callbacks.ResultCallback;

import app.signer.DispatchRunnable;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.welnotix.twid.auth.webview.WebviewActivity;

import dispatch.Dispatcher;

import logging.Logger2;
import logging.LoggerFactory;

public class WebviewFragment extends Fragment {
  public static final Logger2 LOG = LoggerFactory.getLogger(WebviewFragment.class);
  private static final int REQUEST_CODE = 1;
  public String url;
  public ResultCallback controller;

  public WebviewFragment() {
  }

  public WebviewFragment(int ignored) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for any other request code are ignored, and the fragment stays attached.
    if (requestCode == REQUEST_CODE) {
      Dispatcher.dispatch(
              new DispatchRunnable(29, this)
              );

      LOG.trace("stop");
      getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (controller == null) {
      LOG.debug("WebviewController starts without callback, abort");
      LOG.trace("stop");
      getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    } else {
      startActivityForResult(new Intent(getActivity(), WebviewActivity.class)
              .putExtra(WebviewActivity.EXTRA_URL, this.url), REQUEST_CODE);
    }
  }
}
