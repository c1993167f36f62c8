/*
 * WebView calls onDownloadStart for each download link. The method either stores the request and
 * asks for the permission, or builds a DownloadManager request that carries the page's cookies and
 * user agent and saves to the public Downloads folder. Only one download waits at a time: a second
 * one that comes before the permission answer replaces the first in pendingDownload.
 */
package common;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvovan.beepay.MainActivity;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Downloads what the page offers through the system's DownloadManager. Before Android 10 the
 * storage permission is asked first (request code 1337); the download is kept in
 * MainActivity.pendingDownload and restarted from onRequestPermissionsResult.
 */
public final class DownloadHandler implements DownloadListener {
    public static final Logger2 LOG = LoggerFactory.getLogger(DownloadHandler.class);

    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        final MainActivity activity = this.activity;
        LOG.debug("onDownloadStart: {}, {}, {}", url, mimeType, contentLength);
        // From Android 10 the permission check is skipped and the download starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LOG.info("request permission before download");
            activity.pendingDownload = new PendingDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1337);
            return;
        }
        // Cleared once the download can start, so pendingDownload holds only a download that is
        // still waiting.
        activity.pendingDownload = null;

        // The name comes from Content-Disposition, then from the URL, with an extension from the
        // MIME type. It serves as both the notification title and the saved file's name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // The web view's cookies for the URL go along, so the download carries the same session as
        // the page.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        if (userAgent != null) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        request.setTitle(fileName);
        request.setDescription(url);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once with the download's id. The transfer runs in the system service
        // and ends with a notification.
        long id = manager.enqueue(request);
        LOG.info("download enqueued: {}, {}", id, fileName);
        Toast.makeText(activity, fileName, Toast.LENGTH_SHORT).show();
    }
}
