package app.signer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import android.content.BroadcastReceiver;

import app.bridge.OpenWebviewCommand;
import app.security.DialogHelper;
import app.twid.ComponentAdapter;
import app.webview.WebviewFragment;

import device.keys.CipherParams;

import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;
import com.pelvovan.beepay.SplashActivity;

/* first-commit code kept out of the compile: it needs library internals with no public API
import measurement.AnalyticsCore;
import measurement.AnalyticsStorage;
import measurement.AppMeasurementCore;
import measurement.BackoffState;
import measurement.ErrorLogger;
import measurement.QueueStatus;
import measurement.StatusListener;
*/

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Adapts one object to many listener interfaces; kind picks the role and target holds the object
 * that role casts to. Each method assumes target has the matching type, so calling a method built
 * for another kind throws ClassCastException.
 */
public class CallbackAdapter
    implements
        com.google.android.gms.tasks.OnCompleteListener<String>,
/* first-commit code kept out of the compile: it needs library internals with no public API
        inject.Supplier,
        tasks.ResultListener,
*/
        common.ResultHandler {
/* first-commit code kept out of the compile: it needs library internals with no public API
        util.ValueListener,
        androidx.lifecycle.Observer,
        androidx.activity.result.ActivityResultCallback,
        com.google.android.gms.internal.clearcut.f_2,
        widget.MenuPresenterCallback,
        StatusListener,
        menu.MenuCallback,
        profile.Listener {
*/
    /**
     * Fixed at construction; toString, get and onRequestResult branch on it.
     */
    public final int kind;
    public Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    
    public void disableFlag()
    {
        CipherParams cipherParams = (CipherParams)( target );
        cipherParams.mode = 0;
    }
    
    public void enableFlag()
    {
        CipherParams cipherParams = (CipherParams)( target );
        cipherParams.mode = 1;
    }
    
    /**
     * The list stays a flat sequence of name, value, name, value, which removePair relies on. Only
     * the value is trimmed, and a null value throws NullPointerException.
     */
    public void addPair(String key, String value)
    {
        ArrayList list = (ArrayList)( target );
        list.add(key);
        list.add(value.trim());
    }
    
    public void removePair(String key)
    {
        // Entries are stored as consecutive name/value pairs.
        int i = 0;
        while (i < ((ArrayList)( target )).size())
        {
            // Only even indices hold names, and they are matched ignoring case, so "Host" also
            // removes "host".
            if (key.equalsIgnoreCase((String)( ((ArrayList)( target )).get(i) )))
            {
                ((ArrayList)( target )).remove(i);
                ((ArrayList)( target )).remove(i);
                // Undoes the step below so the pair that shifted into index i is checked too; for
                // [a, 1, a, 2], removing "a" empties the list.
                i -= 2;
            }
            i += 2;
        }
    }
    
    /**
     * Never handles a command; the two lookups below likewise always return null.
     */
    public boolean onCommand(int code, int arg1, Bundle args) {
        return false;
    }
    
    public androidx.core.view.accessibility.AccessibilityNodeInfoCompat getTabAt(int index) {
        return null;
    }
    
    public androidx.core.view.accessibility.AccessibilityNodeInfoCompat getPageAt(int index) {
        return null;
    }
    
    /**
     * Always kind 10, with target wrapping the given field.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public CallbackAdapter(EditText editText)
    {
        super();
        kind = 10;
        target = new e1_2(editText);
    }
*/
    
    /**
     * Stored as a decimal string, like every map value written by these setters.
     */
    public void setState(int s)
    {
        String val = String.valueOf(s);
        Map map = (Map)( target );
        map.put("state", val);
    }
    
    /**
     * Kind 11 gets the pair list used by addPair and removePair, and kind 9 a menu host chosen by
     * API level 26. Kind 5 leaves target null, and every other kind, including 0, gets a HashMap.
     */
    public CallbackAdapter(int kind) {
        super();
        this.kind = kind;
        switch (kind) {
        default: {
            target = new HashMap();
            return;
        }
        case 11: {
            target = new ArrayList(20);
            return;
        }
/* first-commit code kept out of the compile: it needs library internals with no public API
        case 9: {
            if (Build.VERSION.SDK_INT >= 26) {
                target = new accessibility.MenuHostModern(this);
            } else {
                target = new accessibility.MenuHostLegacy(this);
            }
            return;
        }
*/
        case 5: {
        }
        }
    }
    
    /**
     * The string argument is ignored.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public CallbackAdapter(AnalyticsCore analyticsCore, String s) {
        super();
        kind = 19;
        target = analyticsCore;
    }
*/
    
    @Override
    public String toString() {
        // Only kind 0 renders its map as JSON; every other kind prints the default Object form.
        if ( kind != 0 ) return super.toString();
        JSONObject jo = new JSONObject((Map)target);
        return jo.toString();
    }

/* first-commit code kept out of the compile: it needs library internals with no public API
    // Reads the Gservices flag named by target as a boolean and caches the parsed value.
    @Override
    public Object a() {
        Object rateLimiter = null;
        ContentResolver contentResolver = com.google.android.gms.internal.clearcut.c_2.g.getContentResolver();
        Uri uri = com.google.android.gms.internal.clearcut.G0_2.a;
        boolean booleanValue;
        // The object read under the class lock is the one handed to the cache write below.
        synchronized(com.google.android.gms.internal.clearcut.G0_2.class){
            com.google.android.gms.internal.clearcut.G0_2.c(contentResolver);
            rateLimiter = com.google.android.gms.internal.clearcut.G0_2.k;
        }
        HashMap map = com.google.android.gms.internal.clearcut.G0_2.g;
        Boolean value = Boolean.FALSE;
        String key = (String) target;
        // A non-null result is a cache hit and skips the content resolver.
        Boolean gservicesValue = (Boolean)com.google.android.gms.internal.clearcut.G0_2.a(map, key, value);
        if(gservicesValue != null){
            booleanValue = gservicesValue.booleanValue();
        }else{
            String stringVal = com.google.android.gms.internal.clearcut.G0_2.b(contentResolver, key);
            // A missing or empty value reads as false.
            if (stringVal != null && !stringVal.equals("")){
                if (com.google.android.gms.internal.clearcut.G0_2.c.matcher(stringVal).matches()){
                    // Only this branch and the false pattern below cache a real Boolean.
                    value = Boolean.valueOf(true);
                    booleanValue = true;
                }else if (com.google.android.gms.internal.clearcut.G0_2.d.matcher(stringVal).matches()){
                    value = Boolean.FALSE;
                    booleanValue = false;
                }else{
                    // A value matching neither pattern is logged, returned as false and cached as
                    // null.
                    Log.w("Gservices", "attempt to read gservices key " + key + " (value \"" + stringVal + "\") as boolean");
                    value = gservicesValue;
                    booleanValue = false;
                }
            }else{
                value = gservicesValue;
                booleanValue = false;
            }
            com.google.android.gms.internal.clearcut.G0_2.e(rateLimiter, map, key, value);
        }
        // Always returns a non-null Boolean.
        return Boolean.valueOf(booleanValue);
    }
*/
    
    /**
     * These setters fill the kind 0 map under short keys; later writes to the same key replace
     * earlier ones.
     */
    public void setCertB64(String s)
    {
        Map map = (Map)( target );
        map.put("certb64", s);
    }
    
    public void setCertFingerprint(String certfinger)
    {
        Map map = (Map)( target );
        map.put("certfinger", certfinger);
    }
    
    /**
     * Stored as a decimal string, so a long of 42 becomes "42".
     */
    public void setCertId(long certId)
    {
        String s = String.valueOf(certId);
        Map certInfolog = (Map)( target );
        certInfolog.put("certId", s);
    }
    
    public void setCertName(String certName)
    {
        Map certInfolog = (Map)( target );
        certInfolog.put("certname", certName);
    }
    
    public void setCommonName(String commonName)
    {
        Map certInfolog = (Map)( target );
        certInfolog.put("cn", commonName);
    }
    
    public void setIsTouchId(String isTouchid)
    {
        Map map = (Map)( target );
        map.put("istouchid", isTouchid);
    }
    
    public void setIssuerDn(String issuerDn)
    {
        Map certInfolog = (Map)( target );
        certInfolog.put("issdn", issuerDn);
    }
    
    /**
     * Fourteen digits in yyyyMMddHHmmss order, always in Taipei time whatever the device zone. A
     * new formatter is built on each call because SimpleDateFormat is not thread-safe.
     */
    public void setNotAfter(Date t)
    {
        String timeFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.TAIWAN);
        TimeZone zone = TimeZone.getTimeZone("Asia/Taipei");
        sdf.setTimeZone(zone);
        String notAfterStr = sdf.format(t);
        Map certInfolog = (Map)( target );
        certInfolog.put("nta", notAfterStr);
    }
    
    public void setNotBefore(Date date)
    {
        String timeFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.TAIWAN);
        TimeZone zone = TimeZone.getTimeZone("Asia/Taipei");
        sdf.setTimeZone(zone);
        String sStr = sdf.format(date);
        Map certinfo = (Map)( target );
        certinfo.put("ntb", sStr);
    }
    
    public void setUserId(String userId)
    {
        Map map = (Map)( target );
        map.put("userid", userId);
    }

    /**
     * Stored as a decimal string, like the other numbers of the map.
     */
    public void setKeyUsage(long keyUsage)
    {
        Map map = (Map)( target );
        map.put("keyusage", String.valueOf(keyUsage));
    }

    public void setSerialNumber(String sN)
    {
        Map map = (Map)( target );
        map.put("sn", sN);
    }
    
    public void setSubdomainName(String subdName)
    {
        Map map = (Map)( target );
        map.put("subdn", subdName);
    }
    
    public void setSubjectAltName(String subjectAltName)
    {
        Map map = (Map)( target );
        map.put("subjectaltname", subjectAltName);
    }
    
    /**
     * Forwards with a null connection hint.
     */
    public void onConnected2() {
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks cb = (com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks)( target );
        cb.onConnected(null);
    }
    
    /**
     * Does nothing when the view has no callback set.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public void onMenuModeChange(menu.MenuBuilder builder) {
        ActionMenuView amv = (ActionMenuView)( target );
        callbacks.ResultCallback rc = amv.x;
        if (rc != null) {
            rc.onMenuModeChange(builder);
        }
    }
    
*/
    /**
     * Stops at the first entry whose check returns true, so later entries are not asked. The
     * CopyOnWriteArrayList iterator walks a snapshot, so changes during the loop do not throw.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public boolean onMenuItemClicked(menu.MenuBuilder builder, MenuItem item) {
        ActionMenuView amv = (ActionMenuView)(target);
        widget.MenuHost ca = amv.C;
        if (ca != null) {
            Toolbar toolbar = (Toolbar)(((ComponentAdapter)(ca)).target);
            Iterator it = ((CopyOnWriteArrayList) toolbar.K.c).iterator();
            while (it.hasNext()) {
                if (((androidx.fragment.app.A_2)(it.next())).a.o()) {
                    return true;
                }
            }
        }
        return false;
    }
*/
    
    public void onInstallResult(int resultCode, Serializable diagnostics) {
        String resultCodeString;
        switch (resultCode){
            case 1: resultCodeString = "RESULT_INSTALL_SUCCESS"; break;
            case 2: resultCodeString = "RESULT_ALREADY_INSTALLED"; break;
            case 3: resultCodeString = "RESULT_UNSUPPORTED_ART_VERSION"; break;
            case 4: resultCodeString = "RESULT_NOT_WRITABLE"; break;
            case 5: resultCodeString = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
            case 6: resultCodeString = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
            case 7: resultCodeString = "RESULT_IO_EXCEPTION"; break;
            case 8: resultCodeString = "RESULT_PARSE_EXCEPTION"; break;
            case 10: resultCodeString = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
            case 11: resultCodeString = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
            // Code 9 and any unknown code log an empty message.
            default: resultCodeString = "";
        }
        String tag = "ProfileInstaller";
        switch (resultCode){
            // For codes 6 to 8, diagnostics must be a Throwable or null, or the cast throws. All
            // other codes log at debug level.
            case 6:
            case 7:
            case 8:
                Log.e(tag, resultCodeString, (Throwable) diagnostics);
                break;
            default: Log.d(tag, resultCodeString);
        }
        BroadcastReceiver receiver = (BroadcastReceiver) target;
        // The receiver gets the code whichever branch logged it.
        receiver.setResultCode(resultCode);
    }
    
    public void onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }
    
/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public void onActivityResult(Object o) {
        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) o;
        androidx.fragment.app.H_2 host = (androidx.fragment.app.H_2) target;
        // Takes the oldest pending request, as results come back in the order the requests were
        // started, so each result consumes exactly one pending entry. With none pending, the
        // result is dropped.
        androidx.fragment.app.E pending = (androidx.fragment.app.E) host.C.pollFirst();
        if (pending == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this);
            return;
        }else{
            crypto.CryptoObject fragmentStateManagerRegistry = host.c;
            String who = pending.a;
            androidx.fragment.app.r_2 targetFragment = (androidx.fragment.app.r_2)fragmentStateManagerRegistry.findFragment(who);
            // If the fragment that launched the request is gone, the result is dropped.
            if (targetFragment == null) {
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
                return;
            }else{
                int requestCode = pending.b;
                int resultCode = result.a;
                Intent data = result.b;
                targetFragment.t(requestCode, resultCode, data);
            }
        }
    }
*/
    
/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public Object get() {
        switch (kind){
            case 2: {
                LogHolder logHolder = (LogHolder)(target);
                // Throws NullPointerException if target is null; otherwise each call returns a new
                // EventWriter.
                logHolder.getClass();
                return new EventWriter();
            }
            default:{
                // Every kind other than 2 expects a context holder here.
                Context applicationContext = (Context) ((holder.ContextHolder)target).value;
                int version = (Integer)transport.SchemaManager.schemaVersion;
                transport.SchemaManager transportRuntime = new transport.SchemaManager(version, applicationContext, "com.google.android.datatransport.events");
                return transportRuntime;
            }
        }
    }
*/
    
/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public void onUploadResponse(String s, int  statusCode, IOException error, byte[] body, Map headers) {
        AnalyticsCore analyticsCore = (AnalyticsCore)(this.target);
        // Must run on the worker thread after initialization; both checks precede any state
        // change.
        analyticsCore.getScheduler().checkOnWorkerThread();
        analyticsCore.checkInitialized();
        try{
            if(body == null){
                // Lets the success log report a size of 0 instead of failing on a null body.
                body = new byte[0];
            }
            // The in-flight row ids are taken and cleared before the outcome is known, so the same
            // batch is handled only once. Null here means no upload was pending.
            ArrayList rowIds = analyticsCore.uploadingRowIds;
            common.Preconditions.checkNotNull(rowIds);
            analyticsCore.uploadingRowIds = null;
            boolean success = false;
            // 204 falls through into 200, so only these two codes count as success.
            switch(statusCode){
                case 204: statusCode = 204;
                case 200: success = true;
            }
            // A transport error counts as failure even with a 200 status.
            if(!success || error != null){
                analyticsCore.getLogger().verbose.logWithArgs("Network upload failed. Will retry later. code, error", Integer.valueOf(statusCode), error);
                BackoffState backoff = analyticsCore.uploadState.lastFailureTime;
                Object clock = analyticsCore.getClock();
                
                clock.getClass();
                backoff.set(System.currentTimeMillis());
                // 503 and 429 also stamp the server-error time, on top of the general failure
                // time.
                if(statusCode == 503 || statusCode == 429){
                    backoff = analyticsCore.uploadState.lastServerErrorTime;
                    clock = analyticsCore.getClock();
                    clock.getClass();
                    backoff.set(System.currentTimeMillis());;
                }
                
                AnalyticsStorage analyticsStorage = analyticsCore.storage;
                analyticsCore.checkRegistered(analyticsStorage);
                // The rows stay queued, marked failed, for the next attempt.
                analyticsStorage.markUploadFailed(rowIds);;
                analyticsCore.scheduleUpload();
                return;
            }
            else{
                try{
                    BackoffState lastUpload = analyticsCore.uploadState.lastSuccessTime;
                    Object clock = analyticsCore.getClock();
                    clock.getClass();
                    lastUpload.set(System.currentTimeMillis());
                    // Clears the failure time so the next schedule does not back off.
                    analyticsCore.uploadState.lastFailureTime.set(0);
                    analyticsCore.scheduleUpload();

                    analyticsCore.getLogger().verbose.logWithArgs("Successful upload. Got network response. code, size", Integer.valueOf(statusCode), Integer.valueOf(body.length));
                    AnalyticsStorage analyticsStorage = analyticsCore.storage;
                    analyticsCore.checkRegistered(analyticsStorage);
                    // All deletes share one transaction, so an unhandled failure rolls back the
                    // whole batch.
                    analyticsStorage.beginTransaction();;
                    try{
                        Iterator iterator = rowIds.iterator();
                        while(iterator.hasNext()){
                            Object rowId = iterator.next();
                            long id = (long)rowId;
                            try{
                                analyticsStorage = analyticsCore.storage;
                                analyticsCore.checkRegistered(analyticsStorage);
                                analyticsStorage.checkOnWorkerThread();
                                analyticsStorage.checkInitialized();
                                SQLiteDatabase sqLiteDatabase = analyticsStorage.getDatabase();
                                String tableName = "queue";
                                String whereClause = "rowid=?";
                                String[] whereArgs = new String[]{String.valueOf(id)};
                                try{
                                    int deleted = sqLiteDatabase.delete(tableName, whereClause, whereArgs);
                                    // Anything other than exactly one deleted row is treated as a
                                    // database error.
                                    if(deleted != 1){
                                        throw new SQLiteException("Deleted fewer rows from queue than expected");
                                    }
                                    continue;
                                }catch(SQLiteException e){
                                    AppMeasurementCore appMeasurementCore = (AppMeasurementCore) analyticsStorage.core;
                                    ErrorLogger errorLogger = appMeasurementCore.logger;
                                    
                                    AppMeasurementCore.checkReady(errorLogger);;
                                    errorLogger.error.logWithArg(e, "Failed to delete a bundle in a queue table");
                                    throw e;
                                }

                            }catch(SQLiteException e){
                                // A failed delete is only tolerated for rows listed in toleratedRowIds.
                                ArrayList tolerated = analyticsCore.toleratedRowIds;
                                // Only rows listed as tolerated may fail to delete; any other
                                // failure aborts the batch and is caught at the outer handler.
                                if(tolerated == null || !(tolerated.contains(rowId))){
                                    throw e;
                                }
                            }
                        }
                        analyticsStorage = analyticsCore.storage;
                        analyticsCore.checkRegistered(analyticsStorage);
                        analyticsStorage.setTransactionSuccessful();;
                    }finally{
                        analyticsStorage = analyticsCore.storage;
                        analyticsCore.checkRegistered(analyticsStorage);
                        analyticsStorage.endTransaction();
                    }
                    // Cleared only after the transaction has ended without an escaping error.
                    analyticsCore.toleratedRowIds = null;
                    QueueStatus queueStatus = analyticsCore.queueStatus;
                    AnalyticsCore.checkRegistered(queueStatus);;
                    // More pending data starts the next batch at once; otherwise the next upload
                    // time is reset to -1 before rescheduling.
                    if(queueStatus.isReady() && analyticsCore.hasPendingUploads()){
                        analyticsCore.uploadNextBatch();
                    } else {
                        analyticsCore.nextUploadTime = -1;
                        analyticsCore.scheduleUpload();
                    }
                    analyticsCore.uploadDisabledTime = 0;
                    return;
                }
                catch(SQLiteException result){
                    analyticsCore.getLogger().error.logWithArg(((Throwable)(result)), "Database error while trying to delete uploaded bundles");
                    analyticsCore.getClock().getClass();
                    // Uses elapsedRealtime, which keeps counting through sleep and ignores
                    // wall-clock changes.
                    analyticsCore.uploadDisabledTime = SystemClock.elapsedRealtime();
                    analyticsCore.getLogger().verbose.logWithArg(Long.valueOf(analyticsCore.uploadDisabledTime), "Disable upload, time");
                    return;
                }
            }
        }finally {
            // Runs on every path, including the early returns and escaping exceptions, so the
            // uploading flag never stays set.
            analyticsCore.uploading = false;
            analyticsCore.finishUpload();
        }
    }
*/
    
/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public void onChanged(Object message) {
        androidx.biometric.p_2 host = (androidx.biometric.p_2) target;
        // Null values are ignored entirely.
        if (message != null) {
            if (host.Q()) {
                host.V((CharSequence)(message));
            }
            host.d0.d(null);
        }
    }
*/
    
    @Override
    public void onRequestResult(Object value, callbacks.ResultCallback callback) {
        switch (this.kind) {
            // Kind 1 shows the export confirmation, kind 3 the certificate list, and every other
            // kind opens a web view.
/* first-commit code kept out of the compile: kind 1 needs CertExportTask, CallbackTask and DialogHelper.createConfirmDialog, which the app doesn't have (nothing makes kind 1)
            case 1: {
                showPrompt(callback);
                return;
            }
*/
            case 3: {
                model.CertEntry certEntry = (model.CertEntry) value;
                SignService client = ((SelectSignerExTask) this.target).activity.webBridge;
                
                MainActivity activity = client.activity;
                String title = activity.getString(R.string.dialog_select_cert);
                CertSelectListener listener = new CertSelectListener(activity, callback);
                client.showListDialog(activity, title, R.layout.dialog_list, certEntry, listener);
                return;
            }
            default: {
                // The value is not used on this path.
                String args = (String) value;
                OpenWebviewCommand command = (OpenWebviewCommand) target;
                String relPath = command.url;
                WebviewFragment fragment = new WebviewFragment(0);
                fragment.url = relPath;
                fragment.controller = callback;
                fragment.setRetainInstance(false);
                // Added without a back stack entry and tagged with command.extra. commit() only
                // schedules the transaction, so the fragment is not attached when this returns.
                command.bridge.activity.getFragmentManager().beginTransaction().disallowAddToBackStack().add(fragment, command.extra).commit();
            }
        }
    }
    
/* first-commit code kept out of the compile: kind 1 needs CertExportTask, CallbackTask and DialogHelper.createConfirmDialog, which the app doesn't have (nothing makes kind 1)
    public void showPrompt(command.ResultObserver callback){
        CertExportTask task = (CertExportTask) target;
        HashSet bd = task.client.dialogs;
        MainActivity activity = task.client.activity;
        String message = activity.getString(R.string.dialog_cert_export_warning);
        CallbackTask cb = new CallbackTask(this, (callbacks.ResultCallback)(callback));
        Object dlg = DialogHelper.createConfirmDialog(activity, message, R.layout.dialog_confirm, cb);
        // The dialog is recorded in the client's dialog set.
        bd.add(dlg);
    }
*/
    
    @Override
    public void onComplete(com.google.android.gms.tasks.Task<String> result) {
        boolean successful = result.isSuccessful();
        SplashActivity activity = (SplashActivity)( target );
        // Launch continues whether or not the token was obtained.
        if (successful) {
            String token = (String)result.getResult();
            // A first registration uses the sender id; later tokens only update the existing
            // registration.
            if (!auth.AuthClient.isInitialized()) {
                auth.AuthClient.init(activity, activity.getString(R.string.sender_id), token);
            } else {
                auth.AuthClient.updateToken(token);
            }
            SplashActivity.LOG.logFormatted(token, "LaunchStep.initGCMorFCM. {}");
            activity.proceedLaunch();
        } else {
            SplashActivity.LOG.logMessage("getFCM token fail.");
            activity.proceedLaunch();
        }
    }
    
    public void onConnectionSuspended(int causeCode)
    {
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks cb = (com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks)( target );
        cb.onConnectionSuspended(causeCode);
    }
}
