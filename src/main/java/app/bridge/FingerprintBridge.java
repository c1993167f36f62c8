/*
 * Exposes native operations to page script. Each @JavascriptInterface method builds a command
 * object for its callback id and submits it to the shared dispatcher, which reports OK, ERROR or
 * OPERATION_CANCELED codes. The object also holds the state that those commands and
 * FilteringWebViewClient read: the activity, web view, key store, managers and the sorted map from
 * URL prefix to filter callback name. Results travel back to script as runnables posted on the web
 * view, and only for function names that pass namePattern. activity must be set before
 * isFingerprintAvailable can fetch system services.
 */
package app.bridge;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.common.ConfirmDialogHelper;
import app.widget.FingerprintDialog;
import com.google.android.gms.internal.measurement.J3;
import com.pelvovan.beepay.MainActivity;

import filter.FilterNotifier;

import l2.KeyStatusHolder;

import logging.Logger2;
import logging.LoggerFactory;

import java.security.KeyStore;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushDao;
import app.signer.CallbackRunnable;
import twid.SessionStore;

public final class FingerprintBridge {
    public static final Logger2 LOG = LoggerFactory.getLogger(FingerprintBridge.class);
    /**
     * Accepts only plain identifier-style names such as onResult or $cb_1. Names with dots,
     * brackets or spaces, such as a.b, are rejected and the result is dropped.
     */
    public static final Pattern namePattern = Pattern.compile("^[$A-Za-z_][$0-9A-Za-z_]*$");
    public static final String INTERFACE_NAME = "mobileTwidAuth";
    /**
     * Receives every command; it is built with the codes it reports for success, failure and
     * cancellation.
     */
    public final ConfirmDialogHelper dispatcher;

    public PushDao pushDao;
    public KeyStore keyStore;
    public CancellationSignal cancelSignal;
    public FingerprintManager fingerprintManager;
    public KeyguardManager keyguardManager;
    public FingerprintDialog authHelper;
    public KeyStatusHolder dataHelper;
    public SessionStore sessionStore;
    public MainActivity activity;
    public WebView webView;
    public FilteringWebViewClient webViewClient;
    // builds the FilteringWebViewClient put in front of the web view's own client (AuthComponent)
    public providers.IndexedProvider clientProvider;

    /**
     * Keys are matched against schemeless URLs that begin with //, and values are callback names.
     * Natural String order is what lets matchCallback find a prefix with floorKey and lowerKey. A
     * concurrent map lets request threads read it while commands change it.
     */
    public final ConcurrentSkipListMap filterCallbacks = new ConcurrentSkipListMap<>();
    public boolean locked = false;

    public FingerprintBridge() {
        this.dispatcher = new ConfirmDialogHelper(ResultCode.OK, ResultCode.ERROR, ResultCode.OPERATION_CANCELED);
    }

    /**
     * Starts a result object that holds only the switch flag, for example {"switch":true}; callers
     * add their further fields.
     */
    public static JSONObject buildSwitchJson(final FingerprintBridge bridge, final boolean state) throws JSONException {
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("switch", state);
        return jsonObj;
    }

    /**
     * Returns true only on API 23 and above when the device has a secure lock screen, fingerprint
     * hardware and at least one enrolled fingerprint. Each missing condition is logged and gives
     * false, as does any exception, such as one from a null activity.
     */
    public final boolean isFingerprintAvailable() {
        final Logger2 logger = FingerprintBridge.LOG;
        try {
            // isDeviceSecure and FingerprintManager exist only from API 23, so older devices
            // always get false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                
                if (this.keyguardManager == null) {
                    logger.warn("get keyguardManager");
                    // Fetched once and kept in the field, so later checks reuse the same manager.
                    this.keyguardManager = (KeyguardManager) this.activity.getSystemService("keyguard");
                }
                if (this.fingerprintManager == null) {
                    logger.warn("get fingerprintManager");
                    this.fingerprintManager = (FingerprintManager) this.activity.getSystemService("fingerprint");
                }
            
                if (!this.keyguardManager.isDeviceSecure()) {
                    logger.warn("未啟用螢幕鎖定功能");
                } else if (this.fingerprintManager == null || !this.fingerprintManager.isHardwareDetected()) {
                    logger.warn("無指紋裝置");
                } else if (!this.fingerprintManager.hasEnrolledFingerprints()) {
                    logger.warn("未註冊指紋");
                } else {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.error("checkTouchID fail", ex);
        }
        return false;
    }

    /**
     * Shared by both scanBarCode overloads; the three-argument form passes a null hint. A missing
     * callback id is only logged and the command is still submitted, which is also how every
     * bridge method below behaves.
     */
    public final void startBarCodeScan(String appId, int barcodeType, final String hint, String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("scanBarCode: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new ScanBarcodeCommand(this, target, appId, barcodeType, hint, callbackId));
    }

    @JavascriptInterface
    public void checkTouchID(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("checkTouchID: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new CheckTouchIdCommand(this, target));
    }

    /**
     * Posts CallbackRunnable to the web view's UI thread. The call is silently dropped when
     * methodName is empty, the web view is absent, or the name fails namePattern.
     */
    public final void postCallback(String methodName, String jsPayload, String message, final String callbackName) {
        if (!TextUtils.isEmpty(methodName) && this.webView != null && FingerprintBridge.namePattern.matcher(methodName).matches()) {
            this.webView.post(new CallbackRunnable(this, callbackName, methodName, jsPayload, message, 4));
        }
    }

    /**
     * Called from FilteringWebViewClient on its request thread; posting FilterNotifier moves the
     * work onto the web view's UI thread. Only the body length is logged, and the same name checks
     * as in postCallback apply.
     */
    public final void notifyFilterResult(String callbackFn, String url, final int httpStatus, String contentType, String body) {
        FingerprintBridge.LOG.debug("jsFilterCallback: {}, {}, {}, {}, {}", new Object[]{callbackFn, url, httpStatus, contentType, body.length()});
        if (!TextUtils.isEmpty(callbackFn) && this.webView != null && FingerprintBridge.namePattern.matcher(callbackFn).matches()) {
            this.webView.post(new FilterNotifier(this, url, body, callbackFn, httpStatus, contentType));
        }
    }

    @JavascriptInterface
    public void generateFingerSign(String signText, String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("generateFingerSign: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new FingerprintSignCommand(this, target, signText));
    }

    @JavascriptInterface
    public void getVersion(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("getVersion: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new GetVersionCommand(this, target));
    }

    @JavascriptInterface
    public void openWebview(String jsonParams, String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("openWebview: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new OpenWebviewCommand(this, target, jsonParams, callbackId));
    }

    @JavascriptInterface
    public void queryPushID(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("queryPushID: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new QueryPushIdCommand(this, target));
    }

    @JavascriptInterface
    public void readFingerLoginInfo(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("readFingerLoginInfo: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new ReadFingerLoginInfoCommand(this, target));
    }

    @JavascriptInterface
    public void readPushMessage(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("readPushMesssage: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new ReadPushMessagesCommand(this, target));
    }

    @JavascriptInterface
    public void removePushMessage(String jsonParams, String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("removePushMesssage: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new RemovePushMessagesCommand(this, target, jsonParams));
    }

    @JavascriptInterface
    public void resetFilterCallback(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("resetFilterCallback: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new ResetFilterCommand(this, target));
    }

    @JavascriptInterface
    public void resetFingerLogin(String callbackId) {
        J3 target;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("resetFingerLogin: JS callback function is not provided");
        }

        target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new LogoutCommand(this, target));
    }

    @JavascriptInterface
    public void scanBarCode(String appId, int barcodeType, final String callbackId) {
        this.startBarCodeScan(appId, barcodeType, null, callbackId);
    }

    @JavascriptInterface
    public void setFilterCallback(String urlPattern, final String filterCallback, String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("setFilterCallback: JS callback function is not provided");
        }

        J3 target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new SetFilterCommand(this, target, urlPattern, filterCallback));
    }

    @JavascriptInterface
    public void setFingerLogin(String loginId, String keyLenJson, String callbackId) {
        // keyLenJson is parsed as a plain decimal integer. For example, "4096" gives 4096, while
        // "abc", null or "-1" fall back to 2048.
        int keyLength = 2048;
        if (TextUtils.isEmpty(callbackId)) {
            LOG.warn("setFingerLogin: JS callback function is not provided");
        }

        try {
            keyLength = Integer.parseInt(keyLenJson);
            if (keyLength < 0) {
                // Sends negative values to the same fallback as a parse failure; zero passes this
                // check.
                throw new Exception();
            }
        } catch (Exception ex) {
            LOG.error("parse keyLen fail.", ex);
            keyLength = 2048;
        }

        J3 target = new J3(this, 17, callbackId);
        this.dispatcher.submit(new SetFingerLoginTask(this, target, keyLength, loginId));
    }

    @JavascriptInterface
    public void scanBarCode(String appId, int barcodeType, final String hint, String callbackId) {
        this.startBarCodeScan(appId, barcodeType, hint, callbackId);
    }
}
