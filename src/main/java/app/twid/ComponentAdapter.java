/*
 * Wraps one target object behind a numeric kind and dispatches on that kind, so one adapter class
 * can act for several unrelated callers. The kind is fixed at construction and decides how target
 * is cast: a SignService for kind 1 in onRequestResult, a CheckKeyPwdTask for every other kind
 * there, a ContentInfo when toString sees kind 5, and a SharedPreferences for clearPreferences,
 * which clears and commits it while holding this object's lock. onRequestResult either asks the OS
 * for the phone-state permission or shows the PIN-change dialog, handing the caller's
 * ResultCallback on to PermissionCallback or ConfirmDialogTask. Callers must give target the type
 * that matches kind before calling; a mismatch surfaces as a ClassCastException at the cast.
 */
package app.twid;

import androidx.core.app.ActivityCompat;
import callbacks.ResultCallback;
import common.ResultHandler;

import app.signer.CheckKeyPwdTask;
import app.signer.ConfirmDialogTask;
import app.signer.LogHolder;
/* first-commit code kept out of the compile: it needs library internals with no public API
import app.signer.PendingNavigation;
*/
import app.signer.PermissionCallback;
import app.signer.PinChangeCallback;
import app.signer.ResultCode;
/* first-commit code kept out of the compile: it needs library internals with no public API
import app.signer.SelectSignerTask;
*/
import app.signer.SignService;
import app.signer.TaskRunner;
/* first-commit code kept out of the compile: it needs library internals with no public API
import app.signer.TokenVerifier;

import storage.DatabaseErrorHandler;
*/

import model.CertDetail;

import device.keys.CertSigner;

import app.cert.CertManager;
/* first-commit code kept out of the compile: it needs library internals with no public API
import app.cert.CertParser;
import app.cert.CertStepContext;

import app.material.InstanceProvider;
*/

import app.security.DialogHelper;

import logging.Logger2;

import crypto.CryptoException;

/* first-commit code kept out of the compile: it needs library internals with no public API
import text.IntUtils;
*/

import codec.CharTable;

/* first-commit code kept out of the compile: it needs library internals with no public API
import viewsupport.ContentInfoSource;
import viewsupport.InsetsImpl;
import viewsupport.InsetsListener;
import viewsupport.InsetsSnapshot;
import viewsupport.ViewFlags;
import viewsupport.ViewRegistry;

import events.ChangeListener;

import async.ResultHandler;

import certstep.CertStep;

import component.RuntimeComponent;

import coordinator.ChildLayoutParams;

import flow.AsyncStep;

import handlers.MessageCallback;

import hooks.TransportHook;

import inputcontent.PlatformInputContent;

import logchannel.LogChannel;

import permissions.PermissionRequests;

import resources.ContextResources;

import timing.TickSource;

import transport.ContextFactory;

import util.ObjectUtils;
*/

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/* first-commit code kept out of the compile: it needs library internals with no public API
import androidx.biometric.F_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.t_2;
import androidx.lifecycle.z_2;
import androidx.recyclerview.widget.RecyclerView;

import listview.BoundsCallback;
import listview.ListLayout;
import listview.ListLayoutParams;

import com.google.android.material.sidesheet.SideSheetBehavior;
*/
import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

/* first-commit code kept out of the compile: it needs library internals with no public API
import delegate.PanelState;
import delegate.WindowDelegate;

import measurement.AnalyticsCore;
import measurement.EventLogger;
import measurement.LoggingComponent;
import measurement.MeasurementLog;
import measurement.MeasurementRuntime;

import inject.InstanceHolder;

import menu.MenuCallback;
import menu.MenuModel;
*/

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.WeakHashMap;

/* first-commit code kept out of the compile: it needs library internals with no public API
import widget.ValueTuple;
import widget.WidgetCallback;
*/

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Implements only common.ResultHandler, so onRequestResult is the one interface entry through
 * which outside code hands this adapter a request together with a ResultCallback.
 */
public final class ComponentAdapter implements
/* first-commit code kept out of the compile: it needs library internals with no public API
    CertStep,
    ContentInfoSource,
    z_2,
    BoundsCallback,
    MenuCallback,
    EventLogger,
    WidgetCallback,
    TransportHook,
    InstanceProvider,
    InsetsListener,
*/
    ResultHandler {

    /**
     * A single static slot shared by the whole process; it holds null until some caller assigns
     * it, so readers have to allow for null.
     */
    public static ComponentAdapter instance;
    
    /**
     * Fixed for the object's whole life. A kind that no switch names falls to the default
     * branches, which in onRequestResult means the PIN-change path and in toString means the plain
     * Object form.
     */
    public final int kind;

    /**
     * Public and mutable so a caller can build with the one-argument constructor and assign the
     * object afterwards. Every method casts it without a type check, so its runtime type has to
     * agree with kind.
     */
    public Object target;

    /**
     * Stores kind and target exactly as given, with no check that the two agree; this is the form
     * to use when the caller already holds the object to wrap.
     */
    public ComponentAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Creates the target itself only for kinds 8 and 9 and leaves it null for any other kind. In
     * that case the caller must assign target before calling any method that casts it or locks on
     * it.
     */
    public ComponentAdapter(int kind) {
        this.kind = kind;
        // Example: new ComponentAdapter(9) gets an empty LinkedHashSet as its target, while new
        // ComponentAdapter(1) returns with target still null and needs a SignService assigned
        // before onRequestResult.
        switch (kind) {
/* first-commit code kept out of the compile: it needs library internals with no public API
            case 6:
                this.target = new Object();
                new Handler(Looper.getMainLooper(), new MessageCallback(2, this));
                return;
*/
            case 8:
                // Kind 8 wraps a fresh, empty ArrayList, which keeps insertion order and allows
                // the same element more than once.
                this.target = new ArrayList<>();
                new ArrayList<>();
                new ArrayList<>();
                return;
            case 9:
                // Kind 9 wraps an empty LinkedHashSet instead, which keeps insertion order but
                // ignores an add of an element already present.
                this.target = new LinkedHashSet<>();
                return;
            default:
                // Every other kind, including 1 and the kinds that onRequestResult sends to its
                // PIN-change branch, leaves target null here.
                return;
        }
    }

/* first-commit code kept out of the compile: it needs library internals with no public API
    public ComponentAdapter(Context context) {
        this.kind = 21;
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
        this.target = preferences;
        File noBackupDir = ContextResources.getNoBackupDir(context);
        File marker = new File(noBackupDir, "com.google.android.gms.appid-no-backup");
        if (!marker.exists()) {
            try {
                if (marker.createNewFile()) {
                    boolean empty;
                    synchronized (this) {
                        empty = preferences.getAll().isEmpty();
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state");
                        clearPreferences();
                    }
                }
            } catch (IOException e) {
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.getMessage());
                }
            }
        }
    }

    public ComponentAdapter(Uri l, ClipDescription d, Uri x) {
        this.kind = 7;
        if (Build.VERSION.SDK_INT >= 25)
            this.target = new PlatformInputContent(l, d, x);
        else this.target = new PendingNavigation(l, d, x, 5);
    }

    public ComponentAdapter(ContentInfo i) {
        i.getClass();
        this.kind = 5;
        this.target = i;
    }

    public ComponentAdapter(SelectSignerTask task, String name) {
        this.kind = 2;
        this.target = task;
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) target;
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) target).getClip();
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) target).getFlags();
    }

    @Override
    public int getSource() {
        return ((ContentInfo) target).getSource();
    }
*/

    @Override
    public String toString() {
        // Only kind 5 gets a custom form, wrapping the target's own toString as
        // ContentInfoCompat{...}; that cast needs target to be a ContentInfo. Every other kind
        // falls back to Object.toString, which gives the class name and the identity hash in hex.
        return switch (this.kind) {
            case 5 -> "ContentInfoCompat{" + (ContentInfo) target + "}";
            default -> super.toString();
        };
    }

/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public Object get() {
        return new ContextFactory((Context) ((InstanceHolder) target).instance,
                new DatabaseErrorHandler(17), new TickSource(16));
    }

    public synchronized void removeListener(ChangeListener _l) {
        ((LinkedHashSet) target).remove(_l);
    }

    @Override
    public void logEvent(String name, Bundle params) {
        AnalyticsCore obj = (AnalyticsCore) this.target;
        if (TextUtils.isEmpty(name)) {
            MeasurementRuntime d = obj.runtime;
            if (d != null) {
                MeasurementLog b = d.log;
                MeasurementRuntime.checkInitialized(b);
                b.error.logValue("_err", "AppId not known when logging event");
            }
            return;
        }
        obj.getScheduler().runOnWorker(new TaskRunner(this, name, params, 17));

    }

    public void logWithLevel(int i, String msgId, List pretty, boolean lowGa, boolean lowAa) {
        RuntimeComponent o = (LoggingComponent) target;
        LogChannel b = switch (i) {
            case 1 -> {
                MeasurementLog d = ((MeasurementRuntime) o.runtime).log;
                MeasurementRuntime.checkInitialized(d);
                yield d.verbose;
            }
            case 2 -> {
                MeasurementLog d = ((MeasurementRuntime) o.runtime).log;
                MeasurementRuntime.checkInitialized(d);
                yield lowGa ? d.errorMonitor : !lowAa ? d.errorService : d.error;
            }
            case 4 -> {
                MeasurementLog d = ((MeasurementRuntime) o.runtime).log;
                MeasurementRuntime.checkInitialized(d);
                yield d.debug;
            }
            case 5 -> {
                MeasurementLog d = ((MeasurementRuntime) o.runtime).log;
                MeasurementRuntime.checkInitialized(d);
                yield lowGa ? d.warningMonitor : !lowAa ? d.warningService : d.warning;
            }
            default -> {
                MeasurementLog d = ((MeasurementRuntime) o.runtime).log;
                MeasurementRuntime.checkInitialized(d);
                yield d.info;
            }
        };
        switch (pretty.size()) {
            case 1:
                b.logValue(pretty.get(0), msgId);
                break;
            case 2:
                b.logPair(msgId, pretty.get(0), pretty.get(1));
                break;
            case 3:
                b.logTriple(msgId, pretty.get(0), pretty.get(1), pretty.get(2));
                break;
            default:
                b.log(msgId);
                break;
        }
    }

    public MeasurementLog getEventLogger() {
        Service so = (Service) this.target;
        MeasurementRuntime d = MeasurementRuntime.getInstance(so, null, null);
        MeasurementLog b = d.log;
        MeasurementRuntime.checkInitialized(b);
        return b;
    }

    @Override
    public View getChildView(int i) {
        return ((ListLayout) target).childAt(i);
    }

    @Override
    public int getAvailableHeight() {
        ListLayout obj = (ListLayout) target;
        return obj.height - obj.paddingBottom();
    }

    public int getContentWidth() {
        SideSheetBehavior obj = (SideSheetBehavior) target;
        return Math.max(0, obj.m - obj.l - obj.n);
    }

    @Override
    public int getMaxHeight() {
        return ((ListLayout) target).paddingTop();
    }

    @Override
    public int getTopInset(View v) {
        ViewGroup.MarginLayoutParams mlp = (ListLayoutParams) v.getLayoutParams();
        ListLayout obj = (ListLayout) this.target;
        return v.getTop() - ((ListLayoutParams) v.getLayoutParams()).decorInsets.top - mlp.topMargin;
    }

    @Override
    public int getBottomInset(View v) {
        ViewGroup.MarginLayoutParams mlp = (ListLayoutParams) v.getLayoutParams();
        ListLayout obj = (ListLayout) this.target;
        return v.getBottom() + ((ListLayoutParams) v.getLayoutParams()).decorInsets.bottom + mlp.bottomMargin;
    }

    @Override
    public void dismissMenu(MenuModel menu, boolean allMenus) {
        MenuModel rootMenu = menu.getRootMenu();
        boolean isSubMenu = rootMenu != menu;
        if (isSubMenu) {
            menu = rootMenu;
        }
        WindowDelegate obj = (WindowDelegate) target;
        PanelState[] panels = obj.panels;
        int numPanels = panels != null ? panels.length : 0;
        for (int i = 0; i < numPanels; i++) {
            PanelState panel = panels[i];
            if (panel != null && panel.menu == menu) {
                if (isSubMenu) {
                    obj.callOnPanelClosed(panel.featureId, panel, rootMenu);
                    obj.closePanel(panel, true);
                } else {
                    obj.closePanel(panel, allMenus);
                }
                break;
            }
        }
    }

    @Override
    public boolean onMenuOpened(MenuModel menu) {
        if (menu == menu.getRootMenu()) {
            WindowDelegate obj = (WindowDelegate) target;
            if (obj.hasActionBar) {
                Window.Callback cb = obj.window.getCallback();
                if (cb != null && !obj.isDestroyed) {
                    cb.onMenuOpened(108, menu);
                }
            }
        }
        return true;
    }

    @Override
    public InsetsSnapshot onApplyInsets(View view, InsetsSnapshot insets) {
        CoordinatorLayout layout = (CoordinatorLayout) this.target;
        if (!ObjectUtils.areEqual(layout.p, insets)) {
            layout.p = insets;
            boolean hasTopInset = insets.getTopInset() > 0;
            layout.q = hasTopInset;
            layout.setWillNotDraw(!hasTopInset && layout.getBackground() == null);
            InsetsImpl impl = insets.impl;
            if (!impl.isConsumed()) {
                int childCount = layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = layout.getChildAt(i);
                    WeakHashMap views = ViewRegistry.views;
                    ChildLayoutParams lp = (ChildLayoutParams) child.getLayoutParams();
                    // the child's behavior takes the insets first; once they are consumed, no later child gets them
                    if (ViewFlags.fitsSystemWindows(child) && lp.behavior != null && (impl = (insets = lp.behavior.onApplyWindowInsets(layout, child, insets)).impl).isConsumed()) {
                        break;
                    }
                }
            }
            layout.requestLayout();
        }
        return insets;
    }

*/
/* first-commit project code kept out of the compile: the certificate import steps it belongs to (CertStep, CertStepContext, CertParser) are not in the first commit and no job starts them
    @Override
    public int verifyCertificate(CertStepContext step) {
        step.progress = 6;
        try {
            CertDetail ci = step.certDetail;
            String b64Cert = step.b64Cert;
            int certType = ci.certType;
            if (certType != 1) {
                CertManager certManager = ((CertParser) this.target).certManager;
                String rootCertChain = ci.rootCertChain;
                String rootCertSerial = ci.rootCertSerial;
                if (!certManager.verifyTestSignature(b64Cert, rootCertChain, rootCertSerial)) {
                    CertParser.log.info("ParseCertStep: cert invalid");
                    return 2;
                }
            }
            ValueTuple info = CertSigner.parseCertInfo(b64Cert);
            step.certDetail.serialUpper = ((String) info.second).toUpperCase();
            CertDetail detail = step.certDetail;
            detail.serial = (String) info.first;
            String subject = detail.subject = (String) info.fifth;
            String issuer = detail.issuer = (String) info.sixth;
            detail.notAfter = (Date) info.fourth;
            detail.notBefore = (Date) info.third;
            detail.extra = (String) info.seventh;

            // subject, "^", then the C, O and OU parts of the issuer name
            StringBuilder organizedSubject = IntUtils.builderOf(subject, "^");
            X500Name x500Name = new X500Name(issuer);
            RDN[] countries = x500Name.getRDNs(BCStyle.C);
            RDN[] organizations = x500Name.getRDNs(BCStyle.O);
            RDN[] units = x500Name.getRDNs(BCStyle.OU);
            X500NameBuilder nameBuilder = new X500NameBuilder();
            for (RDN rdn : countries) {
                nameBuilder.addRDN(rdn.getFirst());
            }
            for (RDN rdn : organizations) {
                nameBuilder.addRDN(rdn.getFirst());
            }
            for (RDN rdn : units) {
                nameBuilder.addRDN(rdn.getFirst());
            }

            detail.organizedSubject = organizedSubject.append(nameBuilder.build().toString()).toString();

            try {
                CertDetail target = step.certDetail;
                char[] table = CharTable.chars;
                target.keyUsage = CertSigner.getKeyUsageBits(Base64.decode(b64Cert, Base64.DEFAULT));
            } catch (Exception e) {
                Logger2 logger = CertParser.log;
                logger.error("setCertKeyUsage fail.", e);
                logger.trace("b64Cert = ".concat(b64Cert));

            }
            CertParser.log.debug("ParseCertStep: ok");
            return 1;
        } catch (CryptoException e) {
            CertParser.log.error("ParseCertStep error: ", e);
            return 2;
        }
    }
*/

    public void syncLock() {
        // Takes and at once releases target's monitor, so the call blocks until no other thread is
        // inside a synchronized block on that same object. A null target throws
        // NullPointerException here.
        synchronized (target) {
            return;
        }
    }

    /**
     * path is the request's argument and callback is meant to receive the outcome. This method
     * never calls callback itself; it only passes callback into the callback object or dialog task
     * that it builds.
     */
    @Override // common.ResultHandler
    public void onRequestResult(Object path, ResultCallback callback) {
        // Kind 1 requests a runtime permission. Every other kind has no case of its own and takes
        // the PIN-change dialog path, so its target has to be a CheckKeyPwdTask.
        switch (this.kind) {
            case 1 -> {
                // Void has no instances, so path must be null here; any other argument throws
                // ClassCastException before anything else happens.
                Void r = (Void) path;
                // target is read as the SignService whose activity receives both the callback and
                // the permission request.
                SignService permission = (SignService) this.target;
                // Bundles this adapter with the caller's ResultCallback into the single object
                // that the activity will hold while the permission request is pending.
                PermissionCallback permissionCallback = new PermissionCallback(this, callback);
                MainActivity.LOG.info("on client request permission");
                MainActivity activity = permission.activity;
                // Stored on the activity before the request is made, so it is already in place
                // when the result for request code 1338 comes back to that activity. A second
                // request before that overwrites the field, so only the newest callback is kept.
                activity.permissionCallback = permissionCallback;
                // Asks only for READ_PHONE_STATE. 1338 is the request code the OS hands back with
                // the result, and the answer arrives asynchronously after this method has already
                // returned.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 1338);
            }
/* first-commit project code kept out of the compile: the QR-token sign-in it serves (SelectSignerTask, TokenVerifier) is not in the first commit and no job starts it
            case 2 -> {
                String qrToken = (String) path;
                SignService obj = ((SelectSignerTask) this.target).client;
                new Date();
                Logger2 logger = SignService.log;
                logger.info("SelectSignerEx: onTimeSyncCompleted");
                logger.info("SelectSignerEx: verifyToken");
                TokenVerifier verifier = obj.tokenVerifier;
                long offset = obj.timeSync.offset;
                obj.connection.getUrl();
                LogHolder.log.debug("dummy token verifier called");
                callback.deliver(ResultCode.OK);
            }
*/
            default -> {
                // As in kind 1, path has to be null, or the cast throws ClassCastException.
                Void r = (Void) path;
                // target is read as a CheckKeyPwdTask. Its PinChangeCallback both leads to the
                // SignService and is handed on to the dialog's confirm task.
                PinChangeCallback pinCallback = ((CheckKeyPwdTask) this.target).callback;
                SignService service = pinCallback.manager;
                // Each dialog shown is kept in the service's HashSet so the service can reach the
                // open dialogs later; adding an object that is already present leaves the set
                // unchanged.
                HashSet dialogs = service.dialogs;
                // The activity is both the dialog's host and the source of the localized title
                // string.
                MainActivity activity = service.activity;
                // Builds the dialog from the sign_pin_change layout with the sign_pin_change_title
                // text. Its ConfirmDialogTask carries the PIN callback and the caller's
                // ResultCallback together, so the outcome is reported from there rather than from
                // this method.
                dialogs.add(DialogHelper.showInflatedDialog(activity, activity.getString(R.string.sign_pin_change_title), R.layout.sign_pin_change, new ConfirmDialogTask(pinCallback, callback)));
            }
        }
    }

/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public void s(Object newState) {
        F_2 obj = (F_2) target;
        obj.s0.removeCallbacks(obj.t0);

        int i = (int) newState;
        if (obj.x0 != null && Build.VERSION.SDK_INT >= 23) {
            int oldState = obj.u0.x;
            Context ctx = obj.j();
            Drawable d = null;
            if (ctx == null) {
                Log.w("FingerprintFragment", "Unable to get asset. Context is null.");
            } else {
                int id = 2131230886;
                if (oldState == 0 && i == 1) {
                    d = ContextResources.getDrawable(ctx, id);
                } else if (oldState == 1 && i == 2) {
                    id = 2131230885;
                    d = ContextResources.getDrawable(ctx, id);
                } else if (oldState == 2 && i == 1) {
                    d = ContextResources.getDrawable(ctx, id);
                } else if (oldState == 1 && i == 3) {
                    d = ContextResources.getDrawable(ctx, id);
                }
            }

            if (d != null) {
                boolean shouldAnimate = (oldState == 1 && i == 2) ||
                        (oldState == 2 && i == 1);

                obj.x0.setImageDrawable(d);

                if (shouldAnimate) {
                    androidx.biometric.D_2.a(d);
                }

                obj.u0.x = i;
            }
        }

        TextView details = obj.y0;
        if (details != null) {
            details.setTextColor(i == 2
                    ? obj.v0
                    : obj.w0);
        }

        obj.s0.postDelayed(obj.t0, 2000L);
    }

    public void removeRecyclerChild(int i) {
        ViewGroup parent = (RecyclerView) this.target;
        View child = parent.getChildAt(i);
        if (child != null) {
            RecyclerView.I(child);
            child.clearAnimation();
        }
        parent.removeViewAt(i);
    }

    public void execPendingTransactions() {
        t_2 manager = (t_2) this.target;
        manager.l.N();
    }
*/

    public synchronized void clearPreferences() {
        ((SharedPreferences) this.target).edit().clear().commit();
    }
}
