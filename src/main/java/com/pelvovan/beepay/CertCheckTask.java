/*
 * Checks in the background whether a TLS handshake with host:port succeeds through the checker's
 * socket factory, then on the UI thread records the outcome and resumes the pending page load.
 * doInBackground gives one of three results: handshake passed, SSL failure, or no connection.
 * onPostExecute caches only the first two in checker.cache under cacheKey, closes the activity's
 * loading dialog, and then either shows the certificate error or loads the pending URL. The
 * pending handler's activity must be a MainActivity, because it is cast to one.
 */
package com.pelvovan.beepay;

import signer.PostExecuteHandler;

import common.CacheEntry;
import common.CertChecker;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class CertCheckTask extends AsyncTask<Void, Void, Boolean> {

  public final String host;
  public final CertChecker checker;
  public final int port;
  public final String cacheKey;
  /**
   * Carries the activity, uri and url that onPostExecute needs once the check is done.
   */
  public final PostExecuteHandler pending;

  public CertCheckTask(CertChecker checker, String host,
                       int port, String cacheKey, PostExecuteHandler pending) {
    this.checker = checker;
    this.host = host;
    this.port = port;
    this.cacheKey = cacheKey;
    this.pending = pending;
  }

  // TRUE if the TLS handshake succeeds, FALSE on an SSL error, null if the connection fails.
  @Override
  public final Boolean doInBackground(Void[] params) {

    CertChecker.LOG.info("start connecting to {}:{}", host, port);
    try {
      final javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket)
          checker.socketFactory.createSocket(host, port);
      socket.startHandshake();
      final SSLSession sessionInfo = socket.getSession();
      if (CertChecker.LOG.isDebugEnabled()) {
        Certificate[] certificates = sessionInfo.getPeerCertificates();
        // Walks the peer chain from its last entry to its first, so the debug log lists the
        // certificates in that reverse order.
        for (int i = certificates.length - 1; i >= 0; i--) {
          X509Certificate certificate =
              (X509Certificate) certificates[i];
          CertChecker.LOG.debugWith(certificate.getSubjectX500Principal().getName(), "server cert: {}");
        }
      }
      return true;
    } catch (SSLException sslExc) {
      CertChecker.LOG.warn("checkCert ssl error", sslExc);
      return false;
    } catch (IOException connExc) {
      CertChecker.LOG.warn("checkCert conntection failed", connExc);
      return null;
    }
  }

  @Override
  public final void onPostExecute(Boolean valid) {
    // A null result is not cached, so the next request for this key runs a fresh check.
    if (valid != null) {

      final CacheEntry toCache = new CacheEntry();
      toCache.valid = valid;
      // Entries live for 300000 ms, which is five minutes; a check finishing at t=1,000,000
      // expires at 1,300,000.
      toCache.expiresAt = System.currentTimeMillis() + 300000L;
      checker.cache.put(cacheKey, toCache);
    }

    final PostExecuteHandler pending = this.pending;
    final MainActivity context = (MainActivity) pending.activity;
    // The dialog is removed from the activity's dialogs list and its field is cleared only if it
    // is still showing.
    if (null != context.loadingDialog
        && context.loadingDialog.isShowing()) {
      context.loadingDialog.dismiss();
      context.dialogs.remove(context.loadingDialog);
      context.loadingDialog = null;
    }

    // only a failed certificate check blocks loading; a connection failure still loads the page
    if (valid != null && !valid) {
      context.showCertError((Uri) pending.uri);
    } else {
      context.webView.loadUrl((String) pending.url);
    }
  }
}
