/*
 * Each instance runs the one job that its kind chose at construction; an unknown kind throws
 * IllegalStateException when run. Kinds 1 and 2 both end in startMain, which puts the URL in the
 * EXTRA_BROWSE_URL extra, starts MainActivity and finishes the splash.
 */
package helpers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;
import com.pelvovan.beepay.SplashActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The splash screen's posted jobs, picked by kind:
 * 0 fits the splash picture to the screen width, keeping its proportions;
 * 1 starts MainActivity with the redirect URL (MAIN, GO_PAGE) and finishes the splash;
 * 2 starts MainActivity on the notification page (NOTIFY_DEFAULT) and finishes the splash.
 */
public final class SplashRunnable implements Runnable {
    public static final Logger2 LOG = LoggerFactory.getLogger(SplashRunnable.class);
    /**
     * The Intent extra key under which MainActivity receives the URL.
     */
    public static final String EXTRA_BROWSE_URL = "com.pelvovan.beepay.browseUrl";

    public final SplashActivity activity;
    public final int kind;

    public SplashRunnable(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ImageView view = this.activity.backgroundView;
                Drawable picture = view.getBackground();
                int width = view.getWidth();
                // Before layout the width is 0, and a colour or missing drawable has no intrinsic
                // size (-1). Any of these leaves the layout untouched, which keeps the division
                // from a zero or negative divisor.
                if (picture == null || width <= 0 || picture.getIntrinsicWidth() <= 0 || picture.getIntrinsicHeight() <= 0) {
                    LOG.debug(width, "splash picture not measured, width: {}");
                    return;
                }
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Widened to long so that width times height can't overflow int before the
                // division. For example, width 1080 with a 720x1280 picture gives 1080 * 1280 /
                // 720 = 1920.
                params.height = (int) ((long) width * picture.getIntrinsicHeight() / picture.getIntrinsicWidth());
                view.setLayoutParams(params);
                break;
            }
            case 1:
                startMain(this.activity.redirectUrl);
                break;
            case 2: {
                String pageUri;
                try {
                    // Form-encoded so the URI's own / ? = characters stay inside the pageUri
                    // parameter: "/a?b=1" becomes "%2Fa%3Fb%3D1". Every Java platform supports
                    // UTF-8, hence the AssertionError.
                    pageUri = URLEncoder.encode(this.activity.getString(R.string.notifyPageUri), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
                startMain(this.activity.getString(R.string.hostUrl) + "/redirect?pageUri=" + pageUri);
                break;
            }
            default:
                throw new IllegalStateException("unknown kind: " + this.kind);
        }
    }

    private void startMain(String browseUrl) {
        // Only the part before ? is logged, and a null URL is logged as null.
        LOG.debug(browseUrl == null ? null : withoutQuery(browseUrl), "start main, browseUrl: {}");
        Intent intent = new Intent(this.activity, MainActivity.class);
        // A null browseUrl is still put, so MainActivity finds the extra present with a null
        // value.
        intent.putExtra(EXTRA_BROWSE_URL, browseUrl);
        this.activity.startActivity(intent);
        // finish follows the start so the splash leaves the back stack and back from MainActivity
        // doesn't return to it.
        this.activity.finish();
    }

    /** The URL up to its query, which may hold an access token. */
    private static String withoutQuery(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }
}
