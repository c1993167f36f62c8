/*
 * Runs a sign task that opens a URL on the provider's UI handler. An empty or null url instead
 * posts an error notice and finishes with INVALID_PARAM.
 */
package app.signer;

import android.text.TextUtils;

import app.common.Reporter;

import java.util.Objects;

public final class OpenBrowserTask extends SignTask {

    public final SignService provider;
    public final String url;

    public OpenBrowserTask(SignService provider, CertSelector certService, Reporter dialogHandler, String url) {
        super(certService, dialogHandler);
        this.provider = provider;
        this.url = url;
        Objects.requireNonNull(certService);
    }

    @Override
    public final void execute() {
        SignService.LOG.debugValue(url, "OpenBrowser: {}");
        if (TextUtils.isEmpty(url)) {
            provider.uiHandler.post(new UiRunnable(this, 0));
            finishWith(ResultCode.INVALID_PARAM);
            return;
        }

        SignService.LOG.trace("open url");
        provider.uiHandler.post(new UiRunnable(this, 1));
        // The job finishes right after posting, so it ends before the UI handler actually opens
        // the URL.
        finishJob();
    }
}
