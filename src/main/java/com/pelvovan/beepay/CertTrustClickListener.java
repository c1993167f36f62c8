/*
 * Marks a site as trusted once the user accepts a certificate-trust dialog, then retries the page.
 * On the positive button it puts a valid entry for the URI's host into the CertChecker cache held
 * by the activity, sets it to expire a day later, and reloads the URI in the activity's WebView.
 * Any other button is only logged.
 */
package com.pelvovan.beepay;

import common.CacheEntry;
import common.CertChecker;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class CertTrustClickListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	public final Uri uri;

	public CertTrustClickListener(MainActivity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainActivity.LOG.info(which, "onClick btn: {}");

		if (which == DialogInterface.BUTTON_POSITIVE) {
			final MainActivity activity = this.activity;
			CertChecker certChecker = activity.certChecker;
			String host = uri.getHost();
			int port = uri.getPort();

			CertChecker.LOG.debugFormat("setValid for {}:{}", host, port);
			if (TextUtils.isEmpty(host)) {
				throw new IllegalArgumentException("checkCert missing argument");
			}
			// 非預設 https 埠時以 host:port 為鍵
			if (port != 443) {
				// The key becomes host:port for any other port. For example, port 8443 on host a.b
				// gives the key "a.b:8443", while port 443 keeps the bare host "a.b".
				host = host + ":" + port;
			}
			ConcurrentHashMap<String, CacheEntry> entries = certChecker.cache;
			CacheEntry entry = entries.get(host);
			// A missing entry is created and stored before it is changed, so the flags below land
			// in the map instance shared through activity.certChecker.
			if (entry == null) {
				entry = new CacheEntry();
				entries.put(host, entry);
			}
			// 信任一天
			entry.valid = true;
			// 86,400,000 ms is 24 h × 3,600,000 ms per hour, counted from the click.
			entry.expiresAt = System.currentTimeMillis() + 86400000L;

			// The reload comes only after the cache entry is updated, so the retried load runs
			// with the host already marked valid.
			activity.webView.loadUrl(uri.toString());
		}
	}
}
