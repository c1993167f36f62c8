/*
 * Exposes the signing jobs to the page's JavaScript and holds the state those jobs share. Each
 * @JavascriptInterface method wraps the page's callback name in a new JsonEventCallback and queues
 * a task on the selector's result mapper, so the page's call returns before any work is done. The
 * tasks read back into this object: getSignUri fetches the live page URL from the UI thread,
 * signerDomain limits where signing may run, and certSelector.selectedCert holds the chosen
 * certificate, which the certificate-store events clear. The dialog helpers show their dialogs on
 * the activity and add each one to dialogs.
 */
package app.signer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.internal.measurement.ValuePair;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.cert.CertChangedEvent;
import app.cert.CertManager;
import app.cert.KeysDeletedEvent;
import app.cert.PwdChangedEvent;
import app.common.ConfirmDialogHelper;
import app.dialog.BrowserPickerDialog;
import app.dialog.ChoiceDialog;
import app.dialog.ItemListAdapter;
import app.security.DialogHelper;
import callback.Callback;
import callbacks.ResultCallback;
import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;
import fido.RequestData;
import logging.Logger2;
import logging.LoggerFactory;
import model.CertDetail;
import model.CertEntry;
import model.WebInfo;
import util.ActivityCallback;

/**
 * The sign service's JavaScript interface. Each method takes the page's callback function name
 * and the job's arguments, queues the job on the dispatcher's worker thread and returns at once;
 * the job's outcome reaches the page's function as (code, message, '', result).
 */
public final class SignService {
    public static final Logger2 LOG = LoggerFactory.getLogger(SignService.class);
    public static final String PRIMARY_INTERFACE = "twidSigner";
    public static final String SECONDARY_INTERFACE = "TWIDSigner";
    /**
     * Matches dotted names that start with a letter, $ or _, such as "app.onSigned"; "1cb" and
     * "a-b" do not match.
     */
    public static final Pattern namePattern = Pattern.compile("^[$A-Za-z_][$0-9A-Za-z_.]*$");

    public Context context;
    public MainActivity activity;
    public WebView webView;
    /** settings.TwidConfig: the version sent in the user agent. */
    public Object config;
    public ResultCallback resultCallback;
    public ActivityCallback activityCallback;
    /** The dispatcher of the jobs; the selector's. */
    public ConfirmDialogHelper worker;
    /**
     * Holds each dialog this class shows, the browser picker and the certificate choice list
     * included.
     */
    public final HashSet dialogs = new HashSet();
    public Object pendingRequest;
    public HashSet pendingNavigations;

    public Object signerKeyStore;
    public Object signerKeyManager;
    public RequestData requestData;
    public CertManager certManager;
    public Object signerConfig;
    public Object certProvider;
    public CertStrings certStrings;
    public CertSelector certSelector;

    /** The web company the page is authorised as (comNo, url, authIv). */
    public WebInfo webcom;
    /** The certificate the page last worked with; cleared with the selection when certs are deleted. */
    public CertDetail currentCert;
    /** The host of the page that selected the signer; signing is allowed from it and its subdomains. */
    public String signerDomain;
    public int nonce;
    public int status;

    /**
     * Runs WebView reads on the main thread when getSignUri is called from another thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** "null", null and blank-padded "null" read as "". */
    public static String normalize(String value) {
        return CertSelector.nullToEmpty(value);
    }

    /**
     * Gives the same result as normalize; nothing further is checked here.
     */
    public static String sanitize(String value) {
        return normalize(value);
    }

    /**
     * The URL of the page now shown, read on the UI thread.
     */
    public final Uri getSignUri() {
        // The field is read once, so the null check and the URL read use the same view.
        final WebView view = this.webView;
        if (view == null) {
            return null;
        }
        String url;
        // A WebView must be read on its UI thread. When already there, the URL is read directly,
        // because waiting on a posted task would block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            url = view.getUrl();
        } else {
            FutureTask<String> read = new FutureTask<>(view::getUrl);
            this.uiHandler.post(read);
            try {
                // The caller waits up to 30 seconds; a timeout, an interrupt or a failure in
                // getUrl returns null, which SignPkcs1BatchRequest reports as ERROR.
                url = read.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.warn("read page url error", e);
                return null;
            }
        }
        // A page with no URL yet gives null rather than an empty Uri.
        return url == null ? null : Uri.parse(url);
    }

    /**
     * The binding of the device: OK when the device can still use device-bound keys.
     */
    public final ResultCode checkBinding() {
        MainActivity activity = this.activity;
        if (activity == null) {
            return ResultCode.ERROR;
        }
        // Passes false as the user-authentication flag, the value SignPkcs1Task passes for a key
        // that needs no user authentication.
        return CertSelector.checkBiometric(this.certSelector, activity, false);
    }

    public final ResultCode getStatus() {
        // Only another name for checkBinding.
        return checkBinding();
    }

    public final Uri currentUri() {
        // Only another name for getSignUri, with the same 30-second wait off the UI thread.
        return getSignUri();
    }

    /**
     * Shows the PIN dialog (layout) for a certificate of the chooser, with the certificate's name as
     * its message; the dialog is kept in dialogs until it is dismissed.
     */
    public final AlertDialog showCertDialog(MainActivity activity, String title, int layout, CertEntry entry, PinInputDialog listener) {
        AlertDialog dialog = DialogHelper.showInflatedDialog(activity, title, layout, listener);
        // The entry's name replaces the message only when an entry is given; a null entry leaves
        // the dialog as DialogHelper built it.
        if (entry != null) {
            dialog.setMessage(entry.getName());
        }
        this.dialogs.add(dialog);
        return dialog;
    }

    /**
     * Opens uri in the browser package pkg, or in the one browser that can open it; with several
     * browsers and no package named, the user picks one in BrowserPickerDialog.
     */
    public static void openUri(SignService service, Uri uri, String pkg, boolean chooser) {
        // The activity is preferred; the plain context is used only when no activity is attached.
        Context context = service.activity != null ? (Context) service.activity : service.context;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent start even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A named package is tried on its own: if it is not installed, the failure is logged and
        // no other browser is tried.
        if (pkg != null) {
            intent.setPackage(pkg);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LOG.warn("open uri error", e);
            }
            return;
        }
        PackageManager pm = context.getPackageManager();
        List<String> browsers = new ArrayList<>();
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so only
        // installed browsers are kept, in the order of browserPackages.
        for (String candidate : BrowserType.browserPackages) {
            try {
                pm.getPackageInfo(candidate, 0);
                browsers.add(candidate);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // The picker needs an activity. Without one, several browsers leave the intent without a
        // package, so the system chooses.
        if (browsers.size() > 1 && service.activity != null) {
            BrowserPickerDialog dialog = new BrowserPickerDialog(service.activity, browsers);
            // The ValuePair carries the service and the uri to the picker's listener, which opens
            // the uri once a browser is picked.
            ValuePair delegate = new ValuePair(service, uri);
            dialog.listener = delegate;
            service.dialogs.add(dialog);
            dialog.show();
            return;
        }
        // A single installed browser is pinned; with none of the listed browsers installed, the
        // intent goes to whatever app handles the uri.
        if (browsers.size() == 1) {
            intent.setPackage(browsers.get(0));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.warn("open uri error", e);
        }
    }

    /**
     * Shows the certificates to choose from; the chosen position (null: none) goes to state.
     */
    public final void deliverResult(Context context, List data, ResultCallback state) {
        // The dialog is built on this.activity, and state hears the answer through a Callback
        // wrapper.
        ChoiceDialog dialog = new ChoiceDialog(this.activity, data);
        dialog.listener = new Callback(state);
        this.dialogs.add(dialog);
        dialog.show();
    }

    public final JsonEventCallback callbackOf(String function) {
        // Each call makes a new callback object, so every job reports to its own instance even
        // when the page reuses a function name.
        return new JsonEventCallback(this, function);
    }

    public final void queue(SignTask task) {
        // Every job goes to the same result mapper, the one SignPkcs1BatchRequest also submits its
        // follow-up task to.
        this.certSelector.resultMapper.submit(task);
    }

    // ---- events of the certificate store

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCertChanged(CertChangedEvent event) {
        // Runs on the main thread. A signing task that reads the selection afterwards finds null
        // and fails with SIGNER_NOT_SELECTED, so the page must select a signer again.
        LOG.debug("cert changed, selected cert cleared");
        this.certSelector.selectedCert = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPwdChanged(PwdChangedEvent event) {
        LOG.debug("password changed, selected cert cleared");
        // A changed password clears the selection just as a certificate change does.
        this.certSelector.selectedCert = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeysDeleted(KeysDeletedEvent event) {
        LOG.debug("keys deleted: {}, selected cert cleared", event.comNo);
        // Only the selection is cleared here; currentCert and signerDomain keep their values.
        this.certSelector.selectedCert = null;
    }

    // ---- the page's jobs

    @JavascriptInterface
    public void GetVersion(String callback) {
        LOG.info("GetVersion");
        queue(new GetVersionTask(this.certSelector, callbackOf(callback)));
    }

    @JavascriptInterface
    public void QueryDeviceId(String callback, String pairKey, String pairValue) {
        // pairKey and pairValue go to DeviceIdTask unchanged; this method checks nothing itself.
        queue(new DeviceIdTask(this, this.certSelector, callbackOf(callback), pairKey, pairValue));
    }

    @JavascriptInterface
    public void hash(String callback, long flags, String plainText) {
        queue(new HashDigestTask(this.certSelector, callbackOf(callback), flags, plainText));
    }

    @JavascriptInterface
    public void symEncrypt(String callback, String plainText, String iv, String key) {
        queue(new SymEncryptTask(this.certSelector, callbackOf(callback), plainText, iv, key));
    }

    @JavascriptInterface
    public void symDecrypt(String callback, String cipherText, String iv, String key) {
        queue(new SymDecryptTask(this.certSelector, callbackOf(callback), cipherText, iv, key));
    }

    @JavascriptInterface
    public void certEncryptPkcs7(String callback, String plainText, String cert) {
        queue(new CertEncryptPkcs7Task(this.certSelector, callbackOf(callback), plainText, cert));
    }

    @JavascriptInterface
    public void GetServerAuth(String callback) {
        queue(new ServerAuthTask(this, this.certSelector, callbackOf(callback)));
    }

    @JavascriptInterface
    public void VerifyServerResponse(String callback, String response) {
        queue(new ServerResponseVerifyTask(this, this.certSelector, callbackOf(callback), response));
    }

    @JavascriptInterface
    public void OpenBrowser(String callback, String url) {
        queue(new OpenBrowserTask(this, this.certSelector, callbackOf(callback), url));
    }

    @JavascriptInterface
    public void DeviceAuth(String callback) {
        queue(new DeviceAuthTask(this.certSelector, callbackOf(callback)));
    }

    @JavascriptInterface
    public void MakeCSR(String callback, int keySize, String userName, String comNo, String password, int signType, String options) {
        // MakeCSR wraps its callback in a ForwardingReporter and passes this.activity, which may
        // be null when no activity is attached.
        queue(new MakeCsrTask(this.certSelector, new ForwardingReporter(callbackOf(callback)), keySize, userName, comNo, password, signType, options, this.activity));
    }

    @JavascriptInterface
    public void CheckCert(String callback, String comNo, String certName) {
        queue(new CheckCertTask(this, this.certSelector, callbackOf(callback), comNo, certName));
    }

    @JavascriptInterface
    public void DeleteCert(String callback, String comNo, String certName) {
        queue(new DeleteCertTask(this, this.certSelector, callbackOf(callback), comNo, certName));
    }

    @JavascriptInterface
    public void ChangePIN(String callback, String comNo, String oldPin, String newPin, String confirmPin, String token) {
        JsonEventCallback cb = callbackOf(callback);
        // The same callback is passed twice: once as the task's reporter and once as its last
        // argument.
        queue(new ChangePinTask(this, this.certSelector, cb, comNo, oldPin, newPin, confirmPin, token, cb));
    }

    /**
     * ImportCert: the certificate that the CA issued (base64) for MakeCSR's CSR of comNo and
     * userName, stored with its temporary key; password is the key's (none for a hardware key).
     */
    @JavascriptInterface
    public void ImportCert(String callback, String comNo, String userName, String cert, String password) {
        queue(new ImportCertTask(this, this.certSelector, callbackOf(callback), comNo, userName, cert, password));
    }

    @JavascriptInterface
    public void SignPkcs7(String callback, long flags, String message) {
        JsonEventCallback cb = callbackOf(callback);
        // Both callback arguments of the request are the same object, as in every signing call
        // below.
        queue(new SignPkcs7Request(flags, cb, cb, this, this.certSelector, message));
    }

    @JavascriptInterface
    public void SignPkcs7Batch(String callback, long flags, String messages) {
        JsonEventCallback cb = callbackOf(callback);
        queue(new SignPkcs7BatchRequest(flags, cb, cb, this, this.certSelector, messages));
    }

    @JavascriptInterface
    public void SignHash(String callback, long flags, String hash) {
        JsonEventCallback cb = callbackOf(callback);
        queue(new SignHashTask(flags, cb, cb, this, this.certSelector, hash));
    }

    @JavascriptInterface
    public void signPkcs1(String callback, long flags, String message) {
        JsonEventCallback cb = callbackOf(callback);
        // The page's signPkcs1 is queued as SignDataTask, not SignPkcs1Task.
        queue(new SignDataTask(flags, cb, cb, this, this.certSelector, message));
    }

    @JavascriptInterface
    public void signPkcs1Batch(String callback, long flags, String messages) {
        JsonEventCallback cb = callbackOf(callback);
        // The request runs its domain check on the worker, then queues the signing itself as a
        // second task on the same mapper.
        queue(new SignPkcs1BatchRequest(flags, cb, cb, this, this.certSelector, messages));
    }

    @JavascriptInterface
    public void signPkcs1FromHash(String callback, String hash) {
        JsonEventCallback cb = callbackOf(callback);
        // Unlike signPkcs1 this takes no flags; hash is passed on as given.
        queue(new ClientSignTask(this, this.certSelector, cb, hash, cb));
    }

    @JavascriptInterface
    public void signPkcs1FromHashBatch(String callback, String hashes) {
        JsonEventCallback cb = callbackOf(callback);
        queue(new SignMessageListTask(this, this.certSelector, cb, hashes, cb));
    }

    @JavascriptInterface
    public void saveBiometricItem(String callback, String certId, String payload) {
        queue(new BiometricCertSaveTask(this.certSelector, callbackOf(callback), certId, payload, this.activity));
    }

    @JavascriptInterface
    public void loadBiometricItem(String callback, String certId) {
        // loadBiometricItem is queued as BiometricSignTask, together with the activity.
        queue(new BiometricSignTask(this.certSelector, callbackOf(callback), certId, this.activity));
    }

    /**
     * selectSignerEx: on success the page's host becomes the signer domain.
     */
    @JavascriptInterface
    public void selectSignerEx(String callback, String filters, String validTo, long flags, long keyUsage, String password) {
        JsonEventCallback cb = callbackOf(callback);
        // JavascriptInterface calls arrive off the UI thread, so this read waits on the posted
        // FutureTask, for up to 30 seconds. It runs before queuing, so the host recorded is that
        // of the calling page; a missing URL records a null host.
        Uri page = getSignUri();
        cb.signerHost = page == null ? null : page.getHost();
        queue(new SelectSignerExTask(this.certSelector, cb, filters, validTo, flags, keyUsage, password, new ProxyTaskListener(this, cb), this.activity));
    }

    @JavascriptInterface
    public void getCert(String callback, String serial, String caType, long flags, long keyUsage) {
        // One ProxyTaskListener fills both listener parameters of CertFetchTask.
        ProxyTaskListener listener = new ProxyTaskListener(this, callbackOf(callback));
        queue(new CertFetchTask(this.certSelector, listener, serial, caType, flags, keyUsage, listener));
    }

    /**
     * Shows the entry in a one-row list (layout: a ListView) under the title; the buttons and a
     * cancel answer the listener. The dialog joins the service's dialogs.
     */
    public final AlertDialog showListDialog(MainActivity activity, String title, int layout, CertEntry entry, CertSelectListener listener) {
        // The layout's root must be a ListView, since the inflated view is cast to one; with a
        // null parent, the root's own layout parameters are not applied.
        ListView list = (ListView) LayoutInflater.from(activity).inflate(layout, null);
        list.setAdapter(new ItemListAdapter(activity, Collections.singletonList(entry)));
        // Confirm, cancel and a cancel by back press all go to the same listener; show() returns
        // the dialog already on screen.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(list)
                .setPositiveButton(activity.getString(R.string.dialogConfirm), listener)
                .setNegativeButton(activity.getString(R.string.dialogCancel), listener)
                .setOnCancelListener(listener)
                .show();
        this.dialogs.add(dialog);
        return dialog;
    }
}
