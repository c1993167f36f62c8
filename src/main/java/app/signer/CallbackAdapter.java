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
        common.ResultHandler {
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
     * Stored as a decimal string, like every map value written by these setters.
     */
    public void setState(int s)
    {
        String val = String.valueOf(s);
        Map map = (Map)( target );
        map.put("state", val);
    }
    
    /**
     * Kind 11 gets the pair list used by addPair and removePair. Kind 5 leaves target null, and
     * every other kind, including 0, gets a HashMap.
     */
    public CallbackAdapter(int args) {
        super();
        kind = args;
        switch (args) {
        default: {
            target = new HashMap();
            return;
        }
        case 11: {
            target = new ArrayList(20);
            return;
        }
        case 5: {
        }
        }
    }
    
    @Override
    public String toString() {
        // Only kind 0 renders its map as JSON; every other kind prints the default Object form.
        if ( kind != 0 ) return super.toString();
        JSONObject jo = new JSONObject((Map)target);
        return jo.toString();
    }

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
        certInfolog.put("ntb", notAfterStr);
    }
    
    public void setNotBefore(Date date)
    {
        String timeFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.TAIWAN);
        TimeZone zone = TimeZone.getTimeZone("Asia/Taipei");
        sdf.setTimeZone(zone);
        String sStr = sdf.format(date);
        Map certinfo = (Map)( target );
        certinfo.put("nta", sStr);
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

    /** The user id of the certificate (CheckCert). */
    public void setUserId(String userId)
    {
        Map map = (Map)( target );
        map.put("userid", userId);
    }

    /** The key usage bits of the certificate, as a decimal string (CheckCert). */
    public void setKeyUsage(long keyUsage)
    {
        Map map = (Map)( target );
        map.put("keyusage", String.valueOf(keyUsage));
    }
    
    /**
     * Forwards with a null connection hint.
     */
    public void onConnected2() {
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks cb = (com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks)( target );
        cb.onConnected(null);
    }
    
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
    
    @Override
    public void onRequestResult(Object value, callbacks.ResultCallback callback) {
        switch (this.kind) {
            // Kind 1 shows the export confirmation, kind 3 the certificate list, and every other
            // kind opens a web view.
            case 1: {
                showPrompt(callback);
                return;
            }
            case 3: {
                model.CertEntry certEntry = (model.CertEntry) value;
                SignService client = ((SelectSignerTask2) this.target).activity.webBridge;
                
                MainActivity activity = client.activity;
                String title = activity.getString(R.string.dialog_select_cert);
                CertSelectListener listener = new CertSelectListener(activity, callback);
                client.showListDialog(activity, title, R.layout.dialog_list, certEntry, listener);
                return;
            }
            default: {
                // The value is not used on this path.
                String args = (String) value;
                Object LOG = WebviewFragment.LOG;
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
    
    public void showPrompt(callbacks.ResultCallback callback){
        CertExportTask task = (CertExportTask) target;
        HashSet bd = task.client.dialogs;
        MainActivity activity = task.client.activity;
        String message = activity.getString(R.string.dialog_cert_export_warning);
        CallbackTask cb = new CallbackTask(this, (callbacks.ResultCallback)(callback));
        Object dlg = DialogHelper.createConfirmDialog(activity, message, R.layout.dialog_confirm, cb);
        // The dialog is recorded in the client's dialog set.
        bd.add(dlg);
    }
    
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
